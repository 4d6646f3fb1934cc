/*
 * Converts user-written text into Adventure components and back into strings. Text holding both
 * '<' and '>' is read as MiniMessage, and anything else is read as legacy '&' codes with hex
 * colours. toMiniMessage and toLegacySection first run the text through parse, so the same format
 * detection applies to them. Every parsed component has italics switched off, and null or empty
 * input gives an empty component or an empty string.
 */
package com.zalrelix.tags.util;

import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.TextDecoration;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

public final class MiniMessageUtil {

    private static final MiniMessage MINI_MESSAGE = MiniMessage.miniMessage();
    /**
     * Also reads hex colours, including the form where 'x' is followed by six '&'-prefixed hex
     * digits.
     */
    private static final LegacyComponentSerializer LEGACY_AMP = LegacyComponentSerializer.builder()
            .character('&')
            .hexColors()
            .useUnusualXRepeatedCharacterHexFormat()
            .build();
    private static final LegacyComponentSerializer LEGACY_SECTION = LegacyComponentSerializer.legacySection();

    private MiniMessageUtil() {
    }

    public static Component parse(String raw) {
        if (raw == null || raw.isEmpty()) {
            // An explicit false, rather than an unset italic, overrides any italic a parent style
            // would pass down.
            return Component.empty().decoration(TextDecoration.ITALIC, false);
        }

        // For example, "&aHi" has no angle brackets and goes through the legacy reader, while
        // "<red>Hi &a" goes to MiniMessage.
        Component component = containsMiniMessage(raw) ? MINI_MESSAGE.deserialize(raw) : LEGACY_AMP.deserialize(raw);
        return component.decoration(TextDecoration.ITALIC, false);
    }

    public static List<Component> parseLines(List<String> lines) {
        List<Component> output = new ArrayList<>();
        if (lines == null || lines.isEmpty()) {
            return output;
        }

        for (String line : lines) {
            output.add(parse(line));
        }

        return output;
    }

    public static String toLegacySection(String raw) {
        if (raw == null || raw.isEmpty()) {
            return "";
        }
        return LEGACY_SECTION.serialize(parse(raw));
    }

    public static String toMiniMessage(String raw) {
        if (raw == null || raw.isEmpty()) {
            return "";
        }
        return MINI_MESSAGE.serialize(parse(raw));
    }

    /**
     * Only the presence of both characters is checked, not their order or a real tag, so "3 > 2 <
     * 4" counts as MiniMessage.
     */
    private static boolean containsMiniMessage(String raw) {
        return raw.contains("<") && raw.contains(">");
    }
}
