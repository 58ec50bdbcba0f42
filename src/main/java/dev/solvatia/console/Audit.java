/*
 * Appends one line per audit event to a daily log file and then trims old logs. Each call to write
 * builds a line of sanitized key=value fields, refuses it if the day's file would pass 20 MiB, and
 * appends it with a forced flush. It then lists every audit log in the folder and deletes the
 * other files that are older than 30 days or needed to bring the total back under the cap.
 */
package dev.solvatia.console;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.stream.Stream;

public final class Audit {
	private final Path folder;
	private final Clock clock;

	/**
	 * Creates the folder up front so write can resolve files in it without checking.
	 */
	public Audit(Path folder, Clock clock) throws IOException {
		this.folder = folder;
		this.clock = clock;
		Files.createDirectories(folder);
	}

	public synchronized void write(String actor, String action, String target, String result) throws IOException {
		Instant now = clock.instant();
		// The first ten characters of the UTC ISO-8601 instant are the calendar date, so all
		// events of one UTC day share a file.
		Path file = folder.resolve("audit-" + now.toString().substring(0,10) + ".log");
		byte[] line = (now + " actor=" + safe(actor) + " action=" + safe(action) + " target=" + safe(target) + " result=" + safe(result) + "\n").getBytes(StandardCharsets.UTF_8);
		// 20L << 20 is 20 MiB, or 20,971,520 bytes. The append is refused rather than letting the
		// file pass that size.
		if (Files.exists(file) && Files.size(file) + line.length > 20L << 20) throw new IOException("Audit capacity reached");
		try (FileChannel out = FileChannel.open(file, StandardOpenOption.CREATE, StandardOpenOption.WRITE, StandardOpenOption.APPEND)) {
			ByteBuffer buffer = ByteBuffer.wrap(line);
			while (buffer.hasRemaining()) out.write(buffer);
			// force(true) pushes the content and file metadata to storage before the method goes
			// on.
			out.force(true);
		}
		List<Path> files;
		// Name order is date order here, so the oldest files come first and go first when the
		// total is over the cap.
		try (Stream<Path> stream = Files.list(folder)) { files = stream.filter(candidate -> candidate.getFileName().toString().matches("audit-[0-9-]+\\.log")).sorted().toList(); }
		long total = 0; for (Path p : files) total += Files.size(p);
		for (Path p : files) {
			if (p.equals(file)) continue;
			boolean old = Files.getLastModifiedTime(p).toInstant().isBefore(now.minus(Duration.ofDays(30)));
			if (old || total > 20L << 20) { long size = Files.size(p); Files.delete(p); total -= size; }
		}
		// The current file is never pruned, so it alone may still be over the cap.
		if (Files.size(file) > 20L << 20) throw new IOException("Audit capacity reached");
	}

	private static String safe(String s) {
		if (s == null) return "-";
		String text = s.replaceAll("[\\p{Cntrl}\\p{Cf}\\p{Zl}\\p{Zp}]", " ");
		int end = Math.min(256, text.length());
		// This avoids cutting a surrogate pair in half. If index 255 holds a high surrogate, only
		// 255 characters are kept.
		if (end < text.length() && Character.isHighSurrogate(text.charAt(end - 1))) end--;
		return text.substring(0, end);
	}
}
