/*
 * Upgrades a user's YAML text against a shipped defaults text by working on SnakeYAML node trees
 * with comments kept. For settings files it checks config-version, adds a tag to a shipped
 * code-length comment, and removes the community-tools section while keeping its comments. It then
 * fills in every missing key and replaces a few known shipped values. For other files, only a
 * fixed set of new message keys is added. When nothing changed, the user's own text is returned so
 * its formatting stays untouched; otherwise the changed tree is serialized. Either result goes
 * through YamlComments.below with the defaults.
 */
package dev.solvatia.config;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.List;
import java.util.Set;

final class SchemaUpgrade {
    static String merge(String before, String defaults, boolean settings) throws IOException {
        // Comment processing must be on in both the loader and the dumper, or comments would be
        // lost when the tree is written back.
        var loader = Configuration.options();
        loader.setProcessComments(true);
        var dumper = new org.yaml.snakeyaml.DumperOptions();
        dumper.setProcessComments(true);
        dumper.setDefaultFlowStyle(org.yaml.snakeyaml.DumperOptions.FlowStyle.BLOCK);
        // SafeConstructor builds only standard YAML types.
        var yaml = new org.yaml.snakeyaml.Yaml(new org.yaml.snakeyaml.constructor.SafeConstructor(loader),
                new org.yaml.snakeyaml.representer.Representer(dumper), dumper, loader);
        org.yaml.snakeyaml.nodes.Node old;
        org.yaml.snakeyaml.nodes.Node template;
        try {
            old = yaml.compose(new StringReader(before));
            template = yaml.compose(new StringReader(defaults));
        } catch (org.yaml.snakeyaml.error.YAMLException failure) {
            // Parsing the user's text again gives its line and column when it is the malformed one.
            Configuration.parse(before);
            throw new IOException("Malformed YAML (values withheld)", failure);
        }
        // An empty document composes to null, which also ends up here.
        if (!(old instanceof org.yaml.snakeyaml.nodes.MappingNode current)
                || !(template instanceof org.yaml.snakeyaml.nodes.MappingNode target)) {
            throw new IOException("Expected YAML mapping");
        }
        if (settings) {
            // The parsed user text must hold a whole config-version of 1 or 2, or none at all,
            // which counts as 1; 2.0 passes and 3 fails.
            var version = Configuration.parse(before).getOrDefault("config-version", 1);
            if (!(version instanceof Number n) || n.doubleValue() != n.intValue()
                    || n.intValue() < 1 || n.intValue() > 2) {
                throw Settings.invalid("config-version");
            }
        }
        if (settings) {
            // This must run before merge, because merge detects the shipped code-length only
            // through comments attached to the key or value node.
            markShippedEight(current, before);
        }
        // The |= keeps the result of both steps, so a run that only removed community-tools still
        // serializes.
        boolean changed = removeCommunityTools(current, settings);
        changed |= merge(current, target, settings);
        // Returning the original text keeps the user's spacing and quoting when no node changed.
        if (!changed) {
            return YamlComments.below(before, defaults);
        }
        var out = new StringWriter();
        yaml.serialize(current, out);
        return YamlComments.below(out.toString(), defaults);
    }

    /**
     * Walks the template's keys, adds the ones the user lacks and recurses into mappings that both
     * sides have. Values that already exist are kept, except for three shipped upgrades. Returns
     * whether any node changed.
     */
    private static boolean merge(org.yaml.snakeyaml.nodes.MappingNode current,
            org.yaml.snakeyaml.nodes.MappingNode defaults, boolean fill) {
        boolean changed = false;
        for (var entry : defaults.getValue()) {
            // Template keys are expected to be scalars; a user's key that is not a scalar can
            // never match.
            var key = (org.yaml.snakeyaml.nodes.ScalarNode) entry.getKeyNode();
            var existing = current.getValue().stream().filter(tuple -> tuple.getKeyNode()
                    instanceof org.yaml.snakeyaml.nodes.ScalarNode s
                    && s.getValue().equals(key.getValue())).findFirst().orElse(null);
            if (existing == null) {
                // Outside settings files only newly shipped message keys are added.
                if (fill || dev.solvatia.language.Messages.releaseKey(key.getValue())
                        || key.getValue().startsWith("state-")
                        || key.getValue().startsWith("language-name-")
                        || key.getValue().equals("update-available")
                        || key.getValue().startsWith("chat-")
                        || key.getValue().equals("server-stopping")
                        || key.getValue().startsWith("server-info-")
                        || key.getValue().equals("slash-server")
                        || key.getValue().equals("help-server")
                        || Set.of("panel-disabled", "help-panel-enable", "help-panel-disable", "commands-prompt",
                                "commands-help").contains(key.getValue())) {
                    // The template tuple is added at the end of the mapping along with the
                    // comments from the defaults file.
                    current.getValue().add(entry);
                    changed = true;
                }
                continue;
            }
            boolean shippedEight = key.getValue().equals("code-length")
                    && (shippedCodeComment(existing.getKeyNode()) || shippedCodeComment(existing.getValueNode()));
            // When filling, a config-version that differs from the template takes the template's
            // value, so 1 becomes 2 when the template ships 2.
            boolean upgradeVersion = fill && key.getValue().equals("config-version")
                    && existing.getValueNode() instanceof org.yaml.snakeyaml.nodes.ScalarNode version
                    && entry.getValueNode() instanceof org.yaml.snakeyaml.nodes.ScalarNode targetVersion
                    && !version.getValue().equals(targetVersion.getValue());
            // Only the exact old shipped prefix string is replaced; any edited prefix is left as
            // it is.
            boolean upgradePrefix = fill && key.getValue().equals("prefix")
                    && existing.getValueNode() instanceof org.yaml.snakeyaml.nodes.ScalarNode s
                    && s.getValue().equals("&7[&dDyDiscord&7]");
            // A code-length of 8 becomes 6 only when the shipped marker comment is present and the
            // template ships 6; a user who chose 8 without that marker keeps 8.
            boolean shortenShippedCode = fill && shippedEight
                    && existing.getValueNode() instanceof org.yaml.snakeyaml.nodes.ScalarNode length
                    && length.getValue().equals("8")
                    && entry.getValueNode() instanceof org.yaml.snakeyaml.nodes.ScalarNode nextLength
                    && nextLength.getValue().equals("6");
            // The user's key node and value comments are carried over to the new value, so only
            // the value text changes.
            if (upgradeVersion || upgradePrefix || shortenShippedCode) {
                var value = entry.getValueNode();
                value.setInLineComments(existing.getValueNode().getInLineComments());
                value.setBlockComments(existing.getValueNode().getBlockComments());
                current.getValue().set(current.getValue().indexOf(existing),
                        new org.yaml.snakeyaml.nodes.NodeTuple(existing.getKeyNode(), value));
                changed = true;
            } else if (existing.getValueNode() instanceof org.yaml.snakeyaml.nodes.MappingNode nested
                    && entry.getValueNode() instanceof org.yaml.snakeyaml.nodes.MappingNode template) {
                changed |= merge(nested, template, fill);
            }
        }
        return changed;
    }

    /**
     * Finds linking.code-length. If the source line right below the key, where getLine is
     * zero-based, is exactly the marker comment, the marker is added as a block comment on the
     * key, unless the key already has it. This is the only place merge and shippedCodeComment look
     * for it.
     */
    private static void markShippedEight(org.yaml.snakeyaml.nodes.MappingNode root, String source) {
        var lines = source.split("\\R");
        var marker = "# Random code length (8-16); existing explicit values are preserved on upgrade.";
        for (var entry : root.getValue()) {
            if (entry.getKeyNode() instanceof org.yaml.snakeyaml.nodes.ScalarNode section
                    && section.getValue().equals("linking")
                    && entry.getValueNode() instanceof org.yaml.snakeyaml.nodes.MappingNode linking) {
                for (var setting : linking.getValue()) {
                    if (setting.getKeyNode() instanceof org.yaml.snakeyaml.nodes.ScalarNode key
                            && key.getValue().equals("code-length")) {
                        var line = key.getStartMark().getLine();
                        if (line + 1 < lines.length && lines[line + 1].strip().equals(marker)
                                && !shippedCodeComment(key)) {
                            var comments = new java.util.ArrayList<org.yaml.snakeyaml.comments.CommentLine>(
                                    key.getBlockComments() == null ? List.of() : key.getBlockComments());
                            // substring(1) drops the "#"; the leading space that is left is
                            // handled by strip in shippedCodeComment.
                            comments.add(new org.yaml.snakeyaml.comments.CommentLine(null, null,
                                    marker.substring(1),
                                    org.yaml.snakeyaml.comments.CommentType.BLOCK));
                            key.setBlockComments(comments);
                        }
                    }
                }
            }
        }
    }

    /**
     * Only settings files are touched. The first community-tools entry is removed, and every
     * comment from its subtree is appended as block comments to the root's end comments, so the
     * user's notes survive. Iterating over a copy lets the tuple be removed safely.
     */
    private static boolean removeCommunityTools(org.yaml.snakeyaml.nodes.MappingNode root, boolean settings) {
        if (!settings) {
            return false;
        }
        for (var tuple : new java.util.ArrayList<>(root.getValue())) {
            if (tuple.getKeyNode() instanceof org.yaml.snakeyaml.nodes.ScalarNode key
                    && key.getValue().equals("community-tools")) {
                var retained = new java.util.ArrayList<org.yaml.snakeyaml.comments.CommentLine>(
                        root.getEndComments() == null ? List.of() : root.getEndComments());
                retainComments(tuple.getKeyNode(), retained,
                        java.util.Collections.newSetFromMap(new java.util.IdentityHashMap<>()));
                retainComments(tuple.getValueNode(), retained,
                        java.util.Collections.newSetFromMap(new java.util.IdentityHashMap<>()));
                root.setEndComments(retained);
                root.getValue().remove(tuple);
                return true;
            }
        }
        return false;
    }

    /**
     * Collects the block, inline and end comments of a node and its children depth-first, all
     * turned into block comments. The identity set stops a node that is reached again, as with an
     * alias, from being copied twice.
     */
    private static void retainComments(org.yaml.snakeyaml.nodes.Node node,
            java.util.List<org.yaml.snakeyaml.comments.CommentLine> output,
            java.util.Set<org.yaml.snakeyaml.nodes.Node> visited) {
        if (!visited.add(node)) {
            return;
        }
        for (var comments : java.util.Arrays.asList(
                node.getBlockComments(), node.getInLineComments(), node.getEndComments())) {
            if (comments != null) {
                for (var line : comments) {
                    output.add(new org.yaml.snakeyaml.comments.CommentLine(line.getStartMark(),
                            line.getEndMark(), line.getValue(),
                            org.yaml.snakeyaml.comments.CommentType.BLOCK));
                }
            }
        }
        if (node instanceof org.yaml.snakeyaml.nodes.MappingNode map) {
            for (var entry : map.getValue()) {
                retainComments(entry.getKeyNode(), output, visited);
                retainComments(entry.getValueNode(), output, visited);
            }
        } else if (node instanceof org.yaml.snakeyaml.nodes.SequenceNode sequence) {
            for (var child : sequence.getValue()) {
                retainComments(child, output, visited);
            }
        }
    }

    /**
     * True if any comment on the node, in any of the three positions, equals the marker text after
     * stripping.
     */
    private static boolean shippedCodeComment(org.yaml.snakeyaml.nodes.Node node) {
        return java.util.stream.Stream.of(node.getBlockComments(), node.getInLineComments(), node.getEndComments())
                .filter(java.util.Objects::nonNull)
                .flatMap(java.util.Collection::stream)
                .anyMatch(line -> line.getValue().strip().equals(
                        "Random code length (8-16); existing explicit values are preserved on upgrade."));
    }
}
