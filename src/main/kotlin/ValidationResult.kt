/**
 * Result of a validation.
 *
 * @property level Severity level of the validation result
 * @property message Human-readable message describing the result
 * @property location Optional location information (e.g., file path, line number)
 */
data class ValidationResult(
    val level: ValidationLevel,
    val message: String,
    val location: String = ""
) {
    /**
     * Format the result as a string for display.
     */
    override fun toString(): String {
        // This has no else branch, so a new level will not compile until it is given a prefix
        // here.
        val prefix = when (level) {
            ValidationLevel.ERROR -> "ERROR"
            ValidationLevel.WARNING -> "WARNING"
            ValidationLevel.INFO -> "INFO"
            ValidationLevel.SUCCESS -> "SUCCESS"
        }
        // An empty location drops the bracketed suffix, e.g. "ERROR: Missing file" versus "ERROR:
        // Missing file [a.kt]".
        return if (location.isNotEmpty()) {
            "$prefix: $message [$location]"
        } else {
            "$prefix: $message"
        }
    }
}
