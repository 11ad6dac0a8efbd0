/**
 * Validation level for a validation result.
 */
enum class ValidationLevel {
    /**
     * Declared from most to least severe, so ordinal comparisons follow that order.
     */
    ERROR,
    WARNING,
    INFO,
    SUCCESS
}
