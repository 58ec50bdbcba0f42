/*
 * Loads, upgrades, edits and persists the plugin's YAML files (config.yml, bot.yml and the
 * per-language message files) and holds the active Snapshot built from them. preview copies any
 * missing file from the bundled resources, merges each file with its bundled counterpart in
 * memory, and records a SHA-256 digest of every file plus the ones the merge would change. apply
 * rechecks those digests, backs up and rewrites the changed files, and only then publishes the
 * snapshot. The change methods edit one file's node tree, validate the resulting settings, recheck
 * digests taken beforehand and write atomically. apply, load and the change methods lock the
 * instance, while active is volatile so active() needs no lock.
 */
package dev.solvatia.config;

import dev.solvatia.language.Messages;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.error.MarkedYAMLException;
import org.yaml.snakeyaml.error.YAMLException;
import org.yaml.snakeyaml.nodes.MappingNode;
import org.yaml.snakeyaml.nodes.Node;
import org.yaml.snakeyaml.nodes.NodeTuple;
import org.yaml.snakeyaml.nodes.ScalarNode;
import org.yaml.snakeyaml.nodes.Tag;
import org.yaml.snakeyaml.representer.Representer;

public final class Configuration {
  /**
   * Wraps an I/O failure for one file in a message that names the file only when it is a known
   * file name, and appends the YAML error position when one is found in the cause chain.
   */
  public static final class FileFailure extends IOException {
    public FileFailure(String file, IOException cause) {
      super(
          "Cannot load or migrate "
              + safeFile(file)
              + position(cause)
              + "; check YAML syntax, file access and available disk space.",
          cause);
    }

    private static String safeFile(String file) {
      // Only the fixed config, bot and message file names pass; any other path, including null, is
      // reported as "configuration file" so arbitrary path text does not reach the message.
      return file != null && file.matches("(?:(?:discord/)?messages_(?:en|tr|de|es|ru)|config|bot)\\.yml")
          ? file
          : "configuration file";
    }

    private static String position(Throwable cause) {
      for (int depth = 0; cause != null && depth < 16; depth++, cause = cause.getCause()) {
        if (cause instanceof SyntaxFailure syntax && syntax.line() > 0) {
          return " at line " + syntax.line() + ", column " + syntax.column();
        }
        if (cause instanceof MarkedYAMLException marked && marked.getProblemMark() != null) {
          var mark = marked.getProblemMark();
          return " at line " + (mark.getLine() + 1) + ", column " + (mark.getColumn() + 1);
        }
      }
      return "";
    }
  }

  /**
   * Carries only the 1-based line and column of a parse error, with a fixed message and no cause,
   * so neither the YAML text nor the parser's message travels with it; 0/0 means no position was
   * available.
   */
  public static final class SyntaxFailure extends IOException {
    private final int line;
    private final int column;

    private SyntaxFailure(int line, int column) {
      super("Malformed YAML (values withheld)");
      this.line = line;
      this.column = column;
    }

    public int line() {
      return line;
    }

    public int column() {
      return column;
    }
  }

  /**
   * Result of a load or edit: migrations maps each file the bundled merge would change to the
   * digest of its text when read, and sources maps every read file to its digest; apply uses both
   * to detect edits made in between, and the shorter constructors leave them empty.
   */
  public record Snapshot(
      Settings settings,
      Messages messages,
      Map<String, String> migrations,
      Map<String, String> sources) {
    public Snapshot(Settings settings, Messages messages) {
      this(settings, messages, Map.of());
    }

    public Snapshot(Settings settings, Messages messages, Map<String, String> migrations) {
      this(settings, messages, migrations, Map.of());
    }

    /**
     * Checks the messages against the server name, then stores copies of both maps so later
     * changes to the caller's maps do not reach the snapshot.
     */
    public Snapshot {
      messages.validatePanel(settings.serverName());
      migrations = Map.copyOf(migrations);
      sources = Map.copyOf(sources);
    }

    @Override
    public String toString() {
      return "Snapshot[" + settings + ", pendingFiles=" + migrations.keySet() + "]";
    }
  }

  /**
   * Runs on candidate settings before a change is written; any exception it throws aborts the
   * change.
   */
  public interface Validator {
    void validate(Settings settings) throws Exception;
  }

  /**
   * config.yml and bot.yml first, then messages_<lang>.yml for every language, then the same names
   * under discord/; this order decides which file is copied, read and digested first.
   */
  private static final List<String> FILES =
      Stream.concat(
              Stream.of("config.yml", "bot.yml"),
              Stream.of("", "discord/")
                  .flatMap(
                      surface ->
                          Messages.LANGUAGES.stream()
                              .map(lang -> surface + "messages_" + lang + ".yml")))
          .toList();
  private final Path folder;
  /**
   * Null until load, apply or a change succeeds; always replaced whole rather than modified.
   */
  private volatile Snapshot active;

  public Configuration(Path folder) {
    this.folder = folder;
  }

  public Snapshot active() {
    return active;
  }

  public synchronized void apply(Snapshot snapshot) throws IOException {
    // Fails if any file differs from the digest taken during preview, so a snapshot built from
    // outdated text is not published.
    requireSources(snapshot.sources());
    Map<Path, String> originals = new LinkedHashMap<>();
    Map<Path, String> changes = new LinkedHashMap<>();
    for (var migration : snapshot.migrations().entrySet()) {
      var target = folder.resolve(migration.getKey());
      var before = Files.readString(target);
      // Each pending file is rechecked and merged again from its current text; files whose merge
      // is now a no-op are left alone.
      if (!digest(before).equals(migration.getValue())) {
        throw new IOException("Configuration changed during validation; retry reload");
      }
      var after = upgrade(migration.getKey(), before);
      if (!before.equals(after)) {
        originals.put(target, before);
        changes.put(target, after);
      }
    }
    // Every backup is made before the first write, so a backup failure leaves all files untouched.
    if (!changes.isEmpty()) {
      for (var target : changes.keySet()) {
        try {
          backup(target, originals.get(target));
        } catch (IOException failure) {
          throw new FileFailure(folder.relativize(target).toString().replace('\\', '/'), failure);
        }
      }
      // If a write fails, the files already written are restored from their original text; restore
      // failures are attached as suppressed exceptions and the first failure is rethrown.
      List<Path> written = new ArrayList<>();
      try {
        for (var change : changes.entrySet()) {
          try {
            atomicWrite(change.getKey(), change.getValue());
          } catch (IOException failure) {
            throw new FileFailure(
                folder.relativize(change.getKey()).toString().replace('\\', '/'), failure);
          }
          written.add(change.getKey());
        }
      } catch (IOException failure) {
        for (var target : written) {
          try {
            atomicWrite(target, originals.get(target));
          } catch (IOException rollback) {
            failure.addSuppressed(rollback);
          }
        }
        throw failure;
      }
    }
    // Published only after every write succeeded.
    active = snapshot;
  }

  private static void backup(Path target, String original) throws IOException {
    // The backup name embeds the digest of the original, e.g. config.yml.backup-<64 hex chars>, so
    // a retried migration finds an identical backup and continues, while a same-named backup with
    // other content stops it.
    var backup = target.resolveSibling(target.getFileName() + ".backup-" + digest(original));
    try {
      Files.copy(target, backup);
    } catch (java.nio.file.FileAlreadyExistsException exists) {
      if (!Files.readString(backup).equals(original)) {
        throw new IOException("Configuration backup differs from the original; migration stopped");
      }
    }
  }

  public Path folder() {
    return folder;
  }

  public synchronized Snapshot load() throws IOException {
    // Preview and apply run under one lock, so no other locked change can slip between them.
    var next = preview();
    apply(next);
    return next;
  }

  public Snapshot preview() throws IOException {
    // Missing files are created from the bundled resource of the same name, creating discord/ as
    // needed; a missing resource is an error.
    for (String file : FILES) {
      var target = folder.resolve(file);
      try {
        if (!Files.exists(target)) {
          Files.createDirectories(target.getParent());
          try (var in = getClass().getClassLoader().getResourceAsStream(file)) {
            if (in == null) {
              throw new IOException("Missing bundled resource: " + file);
            }
            Files.copy(in, target);
          }
        }
      } catch (IOException failure) {
        throw new FileFailure(file, failure);
      }
    }
    Map<String, String> changes = new LinkedHashMap<>();
    Map<String, String> sources = new LinkedHashMap<>();
    Map<String, Object> config = null;
    Map<String, Object> bot = null;
    // Nothing is written here: each file is merged with its bundled version in memory, and only
    // config.yml and bot.yml are parsed, from the merged text.
    for (String file : FILES) {
      String before;
      String after;
      try {
        before = Files.readString(folder.resolve(file));
        after = upgrade(file, before);
      } catch (IOException failure) {
        throw new FileFailure(file, failure);
      }
      sources.put(file, digest(before));
      if (!before.equals(after)) {
        // The digest is of the text on disk before merging, which is what apply compares before
        // rewriting.
        changes.put(file, digest(before));
      }
      if (file.equals("config.yml")) {
        config = parse(after);
      }
      if (file.equals("bot.yml")) {
        bot = parse(after);
      }
    }
    return new Snapshot(
        Settings.read(config, bot, System.getenv("SOLVATIA_BOT_TOKEN")),
        Messages.load(folder),
        changes,
        sources);
  }

  /**
   * Digests every file as it is now; the change methods take this before editing and recheck it
   * just before writing.
   */
  private Map<String, String> sources() throws IOException {
    Map<String, String> result = new LinkedHashMap<>();
    for (String file : FILES) {
      result.put(file, digest(Files.readString(folder.resolve(file))));
    }
    return result;
  }

  private void requireSources(Map<String, String> sources) throws IOException {
    for (var entry : sources.entrySet()) {
      if (!digest(Files.readString(folder.resolve(entry.getKey()))).equals(entry.getValue())) {
        throw new IOException("Configuration changed during validation; retry reload");
      }
    }
  }

  /**
   * Uses the bundled resource of the same name as the template for SchemaUpgrade.merge, passing
   * true for config.yml and bot.yml; the resource is read again on each call.
   */
  private static String upgrade(String file, String text) throws IOException {
    try (var in = Configuration.class.getClassLoader().getResourceAsStream(file)) {
      if (in == null) {
        throw new IOException("Missing bundled resource");
      }
      return SchemaUpgrade.merge(
          text,
          new String(in.readAllBytes(), StandardCharsets.UTF_8),
          file.equals("config.yml") || file.equals("bot.yml"));
    }
  }

  /**
   * Lowercase hex SHA-256 of the UTF-8 bytes, 64 characters; every Java platform must provide
   * SHA-256, so the catch is not expected to run.
   */
  private static String digest(String text) {
    try {
      return HexFormat.of()
          .formatHex(
              MessageDigest.getInstance("SHA-256")
                  .digest(text.getBytes(StandardCharsets.UTF_8)));
    } catch (NoSuchAlgorithmException impossible) {
      throw new IllegalStateException(impossible);
    }
  }

  public synchronized boolean inviteIfMissing(String guild, String url, Validator validator)
      throws IOException {
    // Digests are captured before the checks, so a file edited between these reads and the write
    // makes changeFrom fail.
    var capturedSources = sources();
    Map<String, Object> config = read(folder.resolve("config.yml"));
    Map<String, Object> bot = read(folder.resolve("bot.yml"));
    // Returns false without writing when an invite URL is already set or guild differs from
    // bot.yml's guild-id; an empty invite-url and a matching guild-id pass both checks.
    if (!"".equals(Settings.get(config, "discord.invite-url", "")) || !guild.equals(Settings.get(bot, "guild-id", ""))) {
      return false;
    }
    Settings.validateInvite(url);
    changeFrom("config.yml", "discord.invite-url", url, validator, capturedSources);
    return true;
  }

  public synchronized Snapshot change(String file, String path, Object value) throws IOException {
    return change(file, path, value, null);
  }

  public synchronized Snapshot change(String file, String path, Object value, Validator validator)
      throws IOException {
    return changeFrom(file, path, value, validator, sources());
  }

  public synchronized Snapshot change(String file, Map<String, Object> changes, Validator validator)
      throws IOException {
    return changeFrom(file, changes, validator, sources());
  }

  private Snapshot changeFrom(
      String file, String path, Object value, Validator validator, Map<String, String> sources)
      throws IOException {
    return changeFrom(file, java.util.Collections.singletonMap(path, value), validator, sources);
  }

  private Snapshot changeFrom(
      String file, Map<String, Object> changes, Validator validator, Map<String, String> sources)
      throws IOException {
    var target = folder.resolve(file);
    var before = Files.readString(target);
    var after = before;
    // Edits are applied in map order to the text before the merge and parse, so the validator sees
    // the settings as they would be after the write.
    for (var change : changes.entrySet()) {
      after = edit(after, change.getKey(), change.getValue());
    }
    after = upgrade(file, after);
    // The other file is read from disk as is and the edited one is replaced by its parsed new
    // text; any file name other than config.yml takes the bot.yml slot.
    Map<String, Object> c = read(folder.resolve("config.yml"));
    Map<String, Object> b = read(folder.resolve("bot.yml"));
    var edited = parse(after);
    if (file.equals("config.yml")) {
      c = edited;
    } else {
      b = edited;
    }
    var next =
        new Snapshot(
            Settings.read(c, b, System.getenv("SOLVATIA_BOT_TOKEN")), Messages.load(folder));
    // Nothing has been written yet, so a validator failure leaves files and active settings
    // unchanged.
    if (validator != null) {
      try {
        validator.validate(next.settings());
      } catch (Exception e) {
        throw new IOException("Discord configuration validation failed; previous settings remain active", e);
      }
    }
    // Last check that no file changed since the digests were taken, immediately before the write.
    requireSources(sources);
    try {
      atomicWrite(target, after);
    } catch (IOException failure) {
      throw new FileFailure(file, failure);
    }
    // This snapshot carries no migrations or sources, since it was not built by preview.
    active = next;
    return next;
  }

  /**
   * Composes the text into a node tree with comments kept, replaces or adds the value at the
   * dotted path, and serializes in block style so untouched keys and comments survive; e.g.
   * discord.invite-url splits into [discord, invite-url]. A root that is not a mapping fails.
   */
  private static String edit(String before, String path, Object value) throws IOException {
    var loader = options();
    loader.setProcessComments(true);
    var dumper = new DumperOptions();
    dumper.setProcessComments(true);
    dumper.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
    var yaml =
        new Yaml(
            new org.yaml.snakeyaml.constructor.SafeConstructor(loader),
            new Representer(dumper),
            dumper,
            loader);
    Node root = yaml.compose(new StringReader(before));
    if (root instanceof MappingNode mapping) {
      putNode(mapping, path.split("\\."), 0, yaml.represent(value));
      var writer = new StringWriter();
      yaml.serialize(root, writer);
      return writer.toString();
    }
    throw new IOException("Expected YAML mapping");
  }

  /**
   * Matches keys[i] against the scalar keys of node; at the last key the new value node replaces
   * the old one and takes over its block and inline comments. A matching key whose value is not a
   * mapping while keys remain throws with the full dotted path. Missing keys are appended,
   * creating block mappings for intermediate levels, so a.b.c on an empty mapping yields a: {b:
   * {c: value}}.
   */
  private static void putNode(MappingNode node, String[] keys, int i, Node value) {
    for (int j = 0; j < node.getValue().size(); j++) {
      NodeTuple tuple = node.getValue().get(j);
      if (tuple.getKeyNode() instanceof ScalarNode s && s.getValue().equals(keys[i])) {
        if (i == keys.length - 1) {
          value.setBlockComments(tuple.getValueNode().getBlockComments());
          value.setInLineComments(tuple.getValueNode().getInLineComments());
          node.getValue().set(j, new NodeTuple(tuple.getKeyNode(), value));
          return;
        }
        if (tuple.getValueNode() instanceof MappingNode child) {
          putNode(child, keys, i + 1, value);
          return;
        }
        throw Settings.invalid(String.join(".", keys));
      }
    }
    Node key = new ScalarNode(Tag.STR, keys[i], null, null, DumperOptions.ScalarStyle.PLAIN);
    if (i == keys.length - 1) {
      node.getValue().add(new NodeTuple(key, value));
    } else {
      MappingNode child = new MappingNode(Tag.MAP, new ArrayList<>(), DumperOptions.FlowStyle.BLOCK);
      node.getValue().add(new NodeTuple(key, child));
      putNode(child, keys, i + 1, value);
    }
  }

  public static void atomicWrite(Path target, String text) throws IOException {
    // The temp file lives in the target's directory, so the move stays on one file system as
    // ATOMIC_MOVE requires.
    var temp = Files.createTempFile(target.getParent(), ".solvatia-", ".tmp");
    try {
      try (var channel = java.nio.channels.FileChannel.open(temp, StandardOpenOption.WRITE)) {
        var bytes = StandardCharsets.UTF_8.encode(text);
        // One write may not drain the buffer, hence the loop; force(true) flushes data and
        // metadata before the rename.
        while (bytes.hasRemaining()) {
          channel.write(bytes);
        }
        channel.force(true);
      }
      Files.move(temp, target, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
    } finally {
      // After a successful move the temp path no longer exists, so this only removes leftovers of
      // a failed write or move.
      Files.deleteIfExists(temp);
    }
  }

  /**
   * Loader limits shared by parse and edit: duplicate keys rejected, at most 20 aliases for
   * collections, 256 * 1024 = 262144 code points of input, and nesting at most 20 deep.
   */
  public static org.yaml.snakeyaml.LoaderOptions options() {
    var o = new org.yaml.snakeyaml.LoaderOptions();
    o.setAllowDuplicateKeys(false);
    o.setMaxAliasesForCollections(20);
    o.setCodePointLimit(256 * 1024);
    o.setNestingDepthLimit(20);
    return o;
  }

  public static Map<String, Object> read(Path file) throws IOException {
    try {
      return parse(Files.readString(file));
    } catch (IOException e) {
      // Adds the file name while keeping the cause, so FileFailure can still find the position.
      throw new IOException("Invalid file: " + file.getFileName(), e);
    }
  }

  public static Map<String, Object> parse(String text) throws IOException {
    try {
      // SafeConstructor builds only standard YAML types; a non-mapping root, including an empty
      // document that loads as null, fails.
      var data = new Yaml(new org.yaml.snakeyaml.constructor.SafeConstructor(options())).load(text);
      if (!(data instanceof Map<?, ?>)) {
        throw new IOException("Expected YAML mapping");
      }
      return (Map<String, Object>) data;
    } catch (YAMLException e) {
      // Parser errors become a SyntaxFailure carrying only the 1-based position, or 0/0 when no
      // mark exists, so the offending text is not echoed.
      if (e instanceof MarkedYAMLException marked && marked.getProblemMark() != null) {
        var mark = marked.getProblemMark();
        throw new SyntaxFailure(mark.getLine() + 1, mark.getColumn() + 1);
      }
      throw new SyntaxFailure(0, 0);
    }
  }
}
