/*
 * Matches generated classes whose canonical name contains a match for the extension's regex;
 * because find is used, Dto alone matches hope.x.UserDto.
 */
package hope.proto.wire.plugin.interal;

import com.squareup.javapoet.ClassName;

import hope.proto.wire.plugin.PoetProperties;

import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public class ClassNameEnrichProcessor extends AbstractEnrichProcessor {

    protected final Pattern pattern;

    public ClassNameEnrichProcessor(final PoetProperties.PoetExtension extension) {
        super(extension);
        // A blank key or no usable supertypes disables matching and leaves pattern null; support
        // checks hasEnricher first.
        hasEnricher = !enricherList.isEmpty() && StringUtils.isNotBlank(extension.getKey());
        pattern = hasEnricher ? Pattern.compile(extension.getKey()) : null;
    }

    @Override
    public boolean support(final ClassName className) {
        return hasEnricher && pattern.matcher(className.canonicalName()).find();
    }
}
