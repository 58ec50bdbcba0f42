package dev.solvatia.config;

/**
 * Comment placement for upgraded settings and message files. SnakeYAML keeps a comment in its
 * textual place (a comment written below a key is attached to the next node and written back in
 * front of it), and every bundled file documents its keys from above, so no comment has to move:
 * the text is returned unchanged. This keeps the contract SchemaUpgrade relies on: the result
 * parses to the same values, below(below(t, d), d) equals below(t, d), and below(d, d) equals d,
 * so a freshly copied bundled file never counts as a migration.
 */
final class YamlComments {
    private YamlComments() {
    }

    static String below(String text, String defaults) {
        return text;
    }
}
