/*
 * Builds the model picker state for one chat provider from a ChatService model list. When listing
 * is unsupported, fails or returns no models, the view is a free-text field: listed is false,
 * there are no options, and it may carry an error message. Otherwise it builds dropdown options,
 * putting first either a default entry or an entry for a typed value the list lacks, and marks as
 * selected the model whose id equals the stripped current value. Option hints come from hintOf.
 */
package fr.zalritia.diggo.lib.web;

import fr.zalritia.diggo.chat.ChatService;
import fr.zalritia.diggo.lib.llm.LlmModel;

import java.util.ArrayList;
import java.util.List;

/**
 * View-model for the model picker on one chat panel; {@code currentLacksTools} flags a selected model
 * that is known not to support tool calling.
 */
public record ChatModelFieldView(
		String providerId,
		String label,
		String fieldName,
		String currentValue,
		String placeholder,
		boolean listed,
		List<Option> options,
		String errorText,
		boolean currentLacksTools
) {

	public record Option(String value, String label, String hint, boolean selected) {
	}

	public static ChatModelFieldView of(String providerId, String label, String fieldName,
	                                    String currentValue, String placeholder,
	                                    ChatService.ModelList list) {
		// Stripping lets a stored value with stray spaces still match a model id exactly.
		String current = currentValue == null ? "" : currentValue.strip();
		String hint = placeholder != null && !placeholder.isBlank() ? placeholder : null;
		if (!list.supported()) {
			return text(providerId, label, fieldName, current, hint, "", false);
		}
		// This check runs before the empty-list check, so a failed fetch shows its message even
		// when no models came back.
		if (list.error() != null) {
			return text(providerId, label, fieldName, current, hint, errorText(list), false);
		}
		if (list.models().isEmpty()) {
			return text(providerId, label, fieldName, current, hint, "", false);
		}
		List<Option> options = new ArrayList<>();
		// An empty value selects a synthetic default entry whose empty value means no explicit
		// model is set.
		if (current.isEmpty()) {
			options.add(new Option("", Messages.t("settings.chat.model.default"), null, true));
		} else if (list.models().stream().noneMatch(m -> m.id().equals(current))) {
			options.add(new Option(current, current + " " + Messages.t("settings.chat.model.not_in_list"), null, true));
		}
		boolean lacksTools = false;
		for (LlmModel model : list.models()) {
			boolean selected = model.id().equals(current);
			options.add(new Option(model.id(), model.displayName(), hintOf(model), selected));
			// Only an explicit false flags the selected model; a null (unknown) tools capability
			// leaves lacksTools false.
			if (selected && Boolean.FALSE.equals(model.tools())) {
				lacksTools = true;
			}
		}
		return new ChatModelFieldView(providerId, label, fieldName, current, hint, true, List.copyOf(options), "",
				lacksTools);
	}

	private static ChatModelFieldView text(String providerId, String label, String fieldName,
	                                       String current, String placeholder, String errorText,
	                                       boolean lacksTools) {
		return new ChatModelFieldView(providerId, label, fieldName, current, placeholder, false, List.of(), errorText,
				lacksTools);
	}

	private static String errorText(ChatService.ModelList list) {
		// A blank error falls back to a generic message. A status hint, when hintForStatus returns
		// a non-empty one, is appended after a space.
		String message = list.error().isBlank() ? Messages.t("settings.chat.error.generic") : list.error();
		String hint = ChatConnectionErrors.hintForStatus(list.errorStatus());
		return hint.isEmpty() ? message : message + " " + hint;
	}

	/** Description, context size and capability badges joined by " · "; false/null capabilities stay implicit. */
	static String hintOf(LlmModel model) {
		List<String> parts = new ArrayList<>();
		// The description comes before the capability badges
		if (model.description() != null && !model.description().isBlank()) {
			parts.add(model.description().strip());
		}
		if (model.contextWindow() != null) {
			// The context window is shown in thousands with integer division: 128000 gives 128 and
			// 131072 gives 131.
			parts.add(Messages.t("settings.chat.model.context", String.valueOf(model.contextWindow() / 1000)));
		}
		if (Boolean.TRUE.equals(model.tools())) {
			parts.add(Messages.t("settings.chat.model.cap.tools"));
		}
		if (Boolean.TRUE.equals(model.vision())) {
			parts.add(Messages.t("settings.chat.model.cap.vision"));
		}
		if (Boolean.TRUE.equals(model.reasoning())) {
			parts.add(Messages.t("settings.chat.model.cap.reasoning"));
		}
		if (model.pinnedId() != null) {
			parts.add(Messages.t("settings.chat.model.pinned", model.pinnedId()));
		}
		if (model.deprecated()) {
			parts.add(Messages.t("settings.chat.model.deprecated"));
		}
		// Returns null when nothing applies, for example a model with no description, no context
		// size and no flags.
		return parts.isEmpty() ? null : String.join(" · ", parts);
	}
}
