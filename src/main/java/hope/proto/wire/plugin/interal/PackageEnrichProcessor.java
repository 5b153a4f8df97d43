/*
 * Matches generated classes whose package name fully matches the extension's regex, so hope.proto
 * matches package hope.proto but not hope.proto.wire.
 */
package hope.proto.wire.plugin.interal;

import com.squareup.javapoet.ClassName;

import hope.proto.wire.plugin.PoetProperties;

import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public class PackageEnrichProcessor extends AbstractEnrichProcessor {

    protected final Pattern pattern;

    public PackageEnrichProcessor(final PoetProperties.PoetExtension extension) {
        super(extension);
        hasEnricher = !enricherList.isEmpty() && StringUtils.isNotBlank(extension.getKey());
        // The pattern is compiled only when enabled; an invalid regex throws here, and
        // PoetProperties then skips this extension.
        pattern = hasEnricher ? Pattern.compile(extension.getKey()) : null;
    }

    @Override
    public boolean support(final ClassName className) {
        //这里需要全匹配逻辑，避免误命中
        return hasEnricher && pattern.matcher(className.packageName()).matches();
    }
}
