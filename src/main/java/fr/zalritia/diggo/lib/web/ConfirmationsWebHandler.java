package fr.zalritia.diggo.lib.web;

import fr.zalritia.diggo.lib.logging.DiggoLog;
import fr.zalritia.diggo.lib.settings.ConfirmationsSettings;
import fr.zalritia.diggo.lib.settings.DiggoSettings;
import fr.zalritia.diggo.lib.settings.DiggoSettingsWriter;
import fr.zalritia.diggo.lib.settings.SettingsHolder;

import io.javalin.http.Context;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manages the settings' <em>Confirmations</em> section and its
 * {@code (j'ai compris)} shortcut used by the confirmation dialogs.
 */
public final class ConfirmationsWebHandler {

	private static final Logger log = LoggerFactory.getLogger(ConfirmationsWebHandler.class);

	public record Kind(String key, String label, boolean asks) {}

	/** The confirmation dialogs that support the <em>(j'ai compris)</em> opt-out. */
	static final List<String> KNOWN = List.of("soiree-playlist-remove");

	private ConfirmationsWebHandler() {}

	/** The confirmation kinds with their label and whether they are still asked. */
	public static List<Kind> kinds() {
		ConfirmationsSettings c = SettingsHolder.get().getConfirmations();
		List<Kind> out = new ArrayList<>();
		for (String key : KNOWN) {
			// Each label key is the known key with a fixed prefix, so adding to KNOWN needs a
			// matching message.
			out.add(new Kind(key, Messages.t("settings.confirmations.kind." + key), c.asks(key)));
		}
		return out;
	}

	/** Space-separated keys of the skipped confirmations. */
	public static String skippedKeys() {
		return String.join(" ", SettingsHolder.get().getConfirmations().getSkipped());
	}

	/** Stops asking the confirmation named by the {@code key} path parameter. */
	static void handleSkip(Context ctx) {
		String key = ctx.pathParam("key");
		// Only keys in KNOWN may be skipped; any other key gets 404 and the settings stay
		// untouched.
		if (!KNOWN.contains(key)) {
			ctx.status(404).result("Unknown confirmation");
			return;
		}
		DiggoSettings settings = SettingsHolder.get();
		// The in-memory settings change even if the save below fails, and the request still
		// answers 204.
		settings.getConfirmations().skip(key);
		save(settings);
		DiggoLog.info(log, DiggoLog.Kind.SETTINGS, "Confirmation {} will no longer be asked", key);
		ctx.status(204);
	}

	/** Saves the <em>Confirmations</em> section of the settings: checked keys are asked, others skipped. */
	static void handleSave(Context ctx) {
		// An unchecked checkbox sends nothing, so a known key missing from the form means the user
		// unchecked it.
		Set<String> asked = Set.copyOf(ctx.formParams("ask"));
		DiggoSettings settings = SettingsHolder.get();
		ConfirmationsSettings c = settings.getConfirmations();
		// Only keys in KNOWN are updated; unknown "ask" values in the form are ignored.
		for (String key : KNOWN) {
			if (asked.contains(key)) {
				c.askAgain(key);
			} else {
				c.skip(key);
			}
		}
		save(settings);
		DiggoLog.info(log, DiggoLog.Kind.SETTINGS, "Confirmations saved");
		// A 303 redirect makes the browser follow up with a GET, so a reload does not resubmit the
		// form.
		ctx.status(303).header("Location", "/settings#settings-confirmations");
	}

	private static void save(DiggoSettings settings) {
		try {
			DiggoSettingsWriter.save(settings);
		} catch (IOException e) {
			// A write failure is only logged; callers are not told.
			log.warn("Could not save the confirmations: {}", e.getMessage());
		}
	}
}
