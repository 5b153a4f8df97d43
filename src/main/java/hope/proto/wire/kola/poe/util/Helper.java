/*
 * Turns free text, file paths and source lines into Java identifiers, JSON paths and package names
 * for code generation. doRename is the shared core behind scenarioMethodName and
 * featureClassFromName. The file-path helpers strip extensions, and guessPossibleGroovyPackage
 * scans a file line by line through pickPackage.
 */
package hope.proto.wire.kola.poe.util;

import hope.kola.contract.Feature;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Helper {
    static final Logger logger = LoggerFactory.getLogger(Helper.class);

    public static String scenarioMethodName(final String input) {
        return doRename(input, "scenario_");
    }

    public static String featureClassFromName(String input) {
        return doRename(input, "Feature");
    }

    /**
     * Normalizes to a root-anchored JSONPath: "a.b" becomes "$.a.b", ".a" becomes "$.a", and "$.x"
     * is kept. Null or blank input is returned unchanged.
     */
    public static String jsonPathEnrich(final String path) {
        if (StringUtils.isNotBlank(path)) {
            if (path.charAt(0) == '$') {
                return path;
            }
            if (path.charAt(0) == '.') {
                return "$" + path;
            }
            return "$." + path;
        }
        return path;
    }

    /**
     * Example with prefix "scenario_": "3 items-list" becomes "3_items_list", then gets the prefix
     * because it starts with a digit, and camel-cases to "Scenario3ItemsList". Input must be
     * non-null and not blank after trimming, or charAt(0) throws.
     */
    public static String doRename(String input, String prefix) {
        input = input.trim();
        input = input.replaceAll("[^a-zA-Z0-9]", "_");
        if (Character.isDigit(input.charAt(0))) {
            input = prefix + input;
        }
        // The 50-character cut happens before underscores are dropped, so results are often
        // shorter than 50.
        if (input.length() > 50) {
            input = input.substring(0, 50);
        }
        StringBuilder methodName = new StringBuilder();
        boolean capitalizeNext = true;
        for (int i = 0; i < input.length(); i++) {
            char c = input.charAt(i);
            if (c == '_') {
                capitalizeNext = true;
            } else if (capitalizeNext) {
                methodName.append(Character.toUpperCase(c));
                capitalizeNext = false;
            } else {
                methodName.append(Character.toLowerCase(c));
            }
        }
        return methodName.toString();
    }

    public static String tryBestGuessClassNameFromFilePath(Path path) {
        String filename = path.toFile().getName();
        // Drops everything from the first dot, so "user.api.groovy" gives "user".
        return filename.replaceAll("\\..*$", "");
    }

    public static String tryBestGuessClassNameFromFilePath(Path path, final String suffix) {
        String filename = path.toFile().getName();
        String name = filename.replaceAll("\\..*$", "");
        // A name that is empty after the cut, such as one from ".hidden", makes charAt(0) throw.
        name = Character.toUpperCase(name.charAt(0)) + name.substring(1);
        if (suffix == null || suffix.isBlank()) {
            return name;
        }
        return name.concat(suffix);
    }

    public static String pickPackage(final String row) {
        if (row.startsWith("package ")) {
            // 8 is the length of "package ". Only rows starting exactly with that text match, so
            // indented declarations are skipped.
            String declared = row.substring(8);
            if ( declared != null && !declared.isEmpty() ) {
                // "package a.b;" yields "a.b". A row of just "package ;" yields an empty string,
                // not null.
                return StringUtils.removeEnd(declared.trim(), ";").trim();
            }
        }
        return null;
    }

    /**
     * Reads the file and returns the first package declaration found in it.
     *
     * @param path file to read
     * @return the package name, or null if none is found or the file can't be read
     */
    public static String guessPossibleGroovyPackage(final Path path) {
        try {
            List<String> lines = Files.readAllLines(path);
            for (String row : lines) {
                String possiblePackage = pickPackage(row);
                if( possiblePackage != null ) {
                    return possiblePackage;
                }
            }
            return null;
        } catch (Throwable e) {
            logger.warn("FAIL_READ_GROOVY {}", path, e);
            return null;
        }
    }

    public static boolean hasText(final String str) {
        return str != null && !str.isBlank();
    }

    public static String contractTestName(final File stubsFile, final Feature stubContent, final int idx) {
        if (hasText(stubContent.getName())) {
            return NamesUtil.camelCase(NamesUtil.convertIllegalPackageChars(stubContent.getName()));
        } else {
            // idx keeps unnamed features from the same file apart, giving suffixes such as _0 and
            // _1.
            return camelCasedMethodFromFileName(stubsFile) + "_" + idx;
        }
    }

    private static String camelCasedMethodFromFileName(File stubsFile) {
        return NamesUtil.camelCase(NamesUtil.convertIllegalMethodNameChars(NamesUtil.toLastDot(NamesUtil.afterLast(stubsFile.getPath(), File.separator))));
    }
}
