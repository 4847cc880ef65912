/*
 * Decodes a skin's base64 property as JSON, reads textures.SKIN.url, and returns it rewritten to
 * https only when it fully matches the texture-host pattern.
 */
package com.syletia.seasons.core.snapshot;

import com.syletia.seasons.core.port.Skin;
import com.syletia.seasons.lib.gson.JsonElement;
import com.syletia.seasons.lib.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Optional;
import java.util.regex.Pattern;

/**
 * Extract a player's skin URL from a {@link Skin}'s base64 {@code textures}
 * property, accepting only URLs on the Minecraft texture host.
 */
public final class SkinUrl {
	/**
	 * A full match is required: the scheme, host and path prefix are fixed, followed by 16 to 128
	 * lowercase hex characters and nothing after.
	 */
	private static final Pattern TEXTURE = Pattern
			.compile("https?://textures\\.minecraft\\.net/texture/[0-9a-f]{16,128}");

	private SkinUrl() {
	}

	/** The SKIN texture URL on the Minecraft texture host, upgraded to {@code https}, or empty
	 *  when there is none or it points anywhere else. */
	public static Optional<String> of(Skin skin) {
		// Bad base64, malformed JSON and missing or mistyped members all surface as runtime
		// exceptions, which become empty.
		try {
			String json = new String(Base64.getDecoder().decode(skin.value()), StandardCharsets.UTF_8);
			JsonElement url = JsonParser.parseString(json).getAsJsonObject()
					.getAsJsonObject("textures").getAsJsonObject("SKIN").get("url");
			String text = url.getAsString();
			if (!TEXTURE.matcher(text).matches()) {
				return Optional.empty();
			}
			return Optional.of(text.replaceFirst("^http:", "https:"));
		} catch (RuntimeException malformed) {
			return Optional.empty();
		}
	}
}
