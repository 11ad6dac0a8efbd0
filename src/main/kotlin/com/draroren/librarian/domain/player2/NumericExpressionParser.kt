/*
 * Evaluates arithmetic text to a Double by recursive descent: parse calls expression for + and -,
 * which calls term for * and /, which calls factor for unary signs, parentheses and numbers, so *
 * and / bind tighter. Every method reads and advances the shared cursor pos.
 */
package com.draroren.librarian.domain.player2

/**
 * Recursive-descent parser for the arithmetic a manifest placeholder may hold: numbers, + - * /,
 * unary minus and parentheses. Throws on malformed input.
 */
internal class NumericExpressionParser(private val input: String) {
    private var pos = 0

    fun parse(): Double {
        val value = expression()
        skipSpaces()
        // Text left after a complete expression fails, so "2 3" is rejected at the '3'.
        require(pos == input.length) { "Unexpected '${input[pos]}' at $pos" }
        return value
    }

    private fun expression(): Double {
        var value = term()
        while (true) {
            skipSpaces()
            // Looping instead of recursing keeps operators left-associative: "8-3-2" gives 3, not
            // 7.
            value = when (peek()) {
                '+' -> { pos++; value + term() }
                '-' -> { pos++; value - term() }
                else -> return value
            }
        }
    }

    private fun term(): Double {
        var value = factor()
        while (true) {
            skipSpaces()
            value = when (peek()) {
                '*' -> { pos++; value * factor() }
                '/' -> { pos++; value / factor() }
                else -> return value
            }
        }
    }

    private fun factor(): Double {
        skipSpaces()
        return when (peek()) {
            '-' -> { pos++; -factor() }
            '+' -> { pos++; factor() }
            '(' -> {
                pos++
                val value = expression()
                skipSpaces()
                require(peek() == ')') { "Missing ')' at $pos" }
                pos++
                value
            }
            else -> {
                val start = pos
                while (pos < input.length && (input[pos].isDigit() || input[pos] == '.')) pos++
                input.substring(start, pos).toDouble()
            }
        }
    }

    /**
     * Returns null at end of input, which falls to each when's else branch.
     */
    private fun peek(): Char? = input.getOrNull(pos)

    private fun skipSpaces() {
        while (pos < input.length && input[pos].isWhitespace()) pos++
    }
}
