package com.data.appinspect.api

/** A resolved redaction rule: every match of [pattern] is replaced by [replacement]. */
public data class AppInspectRedactionRule(
    val pattern: Regex,
    val replacement: String,
)

/** Applies [rules] to [text] in order and returns the redacted text. */
public fun redactAppInspectFreeText(
    text: String,
    rules: List<AppInspectRedactionRule>,
): String = rules.fold(text) { redacted, rule -> rule.pattern.replace(redacted) { rule.replacement } }
