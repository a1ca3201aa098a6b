/*
 * Wraps the Typesafe Config library with the project's shared settings for parsing, resolving and
 * rendering HOCON. It builds quoted paths and gives a fixed set of parse and resolve options.
 * DisabledIncluder can be passed as the includer in those parse options so that any include
 * directive fails the parse.
 */
package com.tibco.ep.dtm.configuration.hocon.util;

import com.typesafe.config.Config;
import com.typesafe.config.ConfigException;
import com.typesafe.config.ConfigFactory;
import com.typesafe.config.ConfigIncludeContext;
import com.typesafe.config.ConfigIncluder;
import com.typesafe.config.ConfigIncluderClasspath;
import com.typesafe.config.ConfigIncluderFile;
import com.typesafe.config.ConfigIncluderURL;
import com.typesafe.config.ConfigObject;
import com.typesafe.config.ConfigParseOptions;
import com.typesafe.config.ConfigRenderOptions;
import com.typesafe.config.ConfigResolveOptions;
import com.typesafe.config.ConfigSyntax;
import com.typesafe.config.ConfigUtil;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.net.URL;

/**
 * Shared HOCON parsing, rendering and path building.
 */
public final class ConfigUtils {

    private ConfigUtils() {
    }

    /**
     * @return the path with each key appended as one path element, quoted where it needs to be
     */
    public static String appendToPath(String path, String... keys) {
        // An empty starting path gets no leading dot, so appendToPath("", "a") gives "a".
        StringBuilder result = new StringBuilder(path);
        for (String key : keys) {
            if (result.length() > 0) {
                result.append('.');
            }
            // joinPath quotes a key that needs it, so appendToPath("x", "a.b", "c") gives
            // x."a.b".c with "a.b" kept as one element.
            result.append(ConfigUtil.joinPath(key));
        }
        return result.toString();
    }

    /**
     * Writes the configuration as HOCON text.
     */
    public static void renderConfig(Config config, Writer writer) throws IOException {
        // Writes HOCON rather than JSON and leaves out the origin comments that the library's
        // defaults would add.
        writer.write(config.root().render(ConfigRenderOptions.defaults().setOriginComments(false).setJson(false)));
    }

    public static ConfigParseOptions defaultConfigParseOptions(ConfigSyntax syntax, ConfigIncluder includer,
            String originDescription) {
        // With allowMissing false, a missing source is an error instead of an empty configuration.
        return ConfigParseOptions.defaults().setSyntax(syntax).setIncluder(includer)
                .setOriginDescription(originDescription).setAllowMissing(false);
    }

    public static Config parseReader(Reader reader, ConfigParseOptions options) {
        return ConfigFactory.parseReader(reader, options);
    }

    /**
     * @return resolve options that do not look into the environment
     */
    public static ConfigResolveOptions defaultConfigResolveOptions() {
        // Substitutions are resolved only from the configuration itself, never from environment
        // variables.
        return ConfigResolveOptions.defaults().setUseSystemEnvironment(false);
    }

    /**
     * Refuses every include: a configuration or schema stands alone.
     */
    public static class DisabledIncluder
            implements ConfigIncluder, ConfigIncluderFile, ConfigIncluderURL, ConfigIncluderClasspath {

        /**
         * Used only in the refusal message, which names the kind of document and then its source.
         */
        private final String sourceDesc;
        private final String flavor;

        public DisabledIncluder(String sourceDesc, String flavor) {
            this.sourceDesc = sourceDesc;
            this.flavor = flavor;
        }

        /**
         * Always throws; the ConfigObject return type lets each include method write return
         * refuse(...).
         */
        private ConfigObject refuse(String what) {
            throw new ConfigException.Generic("include " + what + " is not allowed in " + flavor + " " + sourceDesc);
        }

        @Override
        public ConfigIncluder withFallback(ConfigIncluder fallback) {
            // Returns itself, so no fallback includer is ever asked and every include is still
            // refused.
            return this;
        }

        @Override
        public ConfigObject include(ConfigIncludeContext context, String what) {
            return refuse("\"" + what + "\"");
        }

        @Override
        public ConfigObject includeFile(ConfigIncludeContext context, File what) {
            return refuse("file(\"" + what + "\")");
        }

        @Override
        public ConfigObject includeURL(ConfigIncludeContext context, URL what) {
            return refuse("url(\"" + what + "\")");
        }

        @Override
        public ConfigObject includeResources(ConfigIncludeContext context, String what) {
            return refuse("classpath(\"" + what + "\")");
        }
    }
}
