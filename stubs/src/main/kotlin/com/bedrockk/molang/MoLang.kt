// Stand-in for the bedrockk Molang runtime used by Cobblemon 1.5.2: a small recursive-descent parser of its own design.
package com.bedrockk.molang

import com.bedrockk.molang.ast.AssignExpression
import com.bedrockk.molang.ast.BinaryExpression
import com.bedrockk.molang.ast.ConditionalExpression
import com.bedrockk.molang.ast.ConstantExpression
import com.bedrockk.molang.ast.Expression
import com.bedrockk.molang.ast.NameExpression
import com.bedrockk.molang.ast.UnaryExpression
import com.bedrockk.molang.runtime.value.DoubleValue
import com.bedrockk.molang.runtime.value.StringValue

object MoLang {
    // Parses statements separated by ';'. Throws IllegalArgumentException on a syntax error.
    @JvmStatic
    fun parse(code: String): List<Expression> = Parser(code, tokenize(code)).parseAll()

    private enum class Kind { NUMBER, STRING, NAME, OP, END }

    private class Token(val kind: Kind, val text: String, val position: Int)

    /**
     * Molang also has ??, -> and {} blocks, which this stub does not parse. ?? and -> split into
     * single operators and then fail in the parser, and a brace fails here as an unexpected
     * character.
     */
    private val OPERATORS = listOf(
        "&&", "||", "==", "!=", "<=", ">=", "<", ">", "!", "+", "-", "*", "/", "?", ":", "(", ")", ",", ".", ";", "=",
    )

    /**
     * Only these prefixes are known here. math.*, temp.*, t.* and keywords such as return or loop
     * fail with "unknown name", whereas Molang supports them.
     */
    private val STRUCTS = mapOf(
        "q" to "query", "query" to "query",
        "v" to "variable", "variable" to "variable",
        "c" to "context", "context" to "context",
    )

    // Binary operators, loosest first.
    private val LEVELS = listOf(
        listOf("||"), listOf("&&"), listOf("==", "!="), listOf("<", "<=", ">", ">="), listOf("+", "-"), listOf("*", "/"),
    )

    private fun isDigit(ch: Char) = ch in '0'..'9'

    private fun isNameChar(ch: Char) = ch in 'a'..'z' || ch in 'A'..'Z' || ch == '_' || isDigit(ch)

    private fun tokenize(code: String): List<Token> {
        val tokens = mutableListOf<Token>()
        var i = 0
        while (i < code.length) {
            val ch = code[i]
            val start = i
            when {
                ch.isWhitespace() -> i++
                isDigit(ch) || (ch == '.' && i + 1 < code.length && isDigit(code[i + 1])) -> {
                    while (i < code.length && isDigit(code[i])) i++
                    if (i < code.length && code[i] == '.') {
                        i++
                        while (i < code.length && isDigit(code[i])) i++
                    }
                    tokens += Token(Kind.NUMBER, code.substring(start, i), start)
                    if (i < code.length && (code[i] == 'f' || code[i] == 'F')) i++
                }
                ch == '\'' -> {
                    val end = code.indexOf('\'', i + 1)
                    if (end < 0) throw IllegalArgumentException("Molang syntax error at $start: unterminated string in: $code")
                    tokens += Token(Kind.STRING, code.substring(i + 1, end), start)
                    i = end + 1
                }
                isNameChar(ch) -> {
                    while (i < code.length && isNameChar(code[i])) i++
                    tokens += Token(Kind.NAME, code.substring(start, i).lowercase(), start)
                }
                else -> {
                    val op = OPERATORS.firstOrNull { code.startsWith(it, i) }
                        ?: throw IllegalArgumentException("Molang syntax error at $i: unexpected character '$ch' in: $code")
                    tokens += Token(Kind.OP, op, start)
                    i += op.length
                }
            }
        }
        tokens += Token(Kind.END, "", code.length)
        return tokens
    }

    private class Parser(val code: String, val tokens: List<Token>) {
        var pos = 0

        fun peek(): Token = tokens[pos]

        fun isOp(text: String): Boolean = peek().kind == Kind.OP && peek().text == text

        fun accept(text: String): Boolean {
            if (!isOp(text)) return false
            pos++
            return true
        }

        fun expect(text: String) {
            if (!accept(text)) throw error("expected '$text'")
        }

        fun error(message: String): IllegalArgumentException {
            val token = peek()
            val found = if (token.kind == Kind.END) "end of input" else "'${token.text}'"
            return IllegalArgumentException("Molang syntax error at ${token.position}: $message, found $found in: $code")
        }

        fun parseAll(): List<Expression> {
            val statements = mutableListOf<Expression>()
            while (peek().kind != Kind.END) {
                statements += parseStatement()
                if (!accept(";") && peek().kind != Kind.END) throw error("expected ';' or end of input")
            }
            return statements
        }

        fun parseStatement(): Expression {
            val left = parseTernary()
            if (!isOp("=")) return left
            if (left !is NameExpression || left.args != null || left.struct == "query") {
                throw error("can only assign to a variable or context name")
            }
            pos++
            return AssignExpression(left, parseStatement())
        }

        fun parseTernary(): Expression {
            val condition = parseBinary(0)
            if (!accept("?")) return condition
            val then = parseTernary()
            val otherwise = if (accept(":")) parseTernary() else null
            return ConditionalExpression(condition, then, otherwise)
        }

        fun parseBinary(level: Int): Expression {
            if (level == LEVELS.size) return parseUnary()
            var left = parseBinary(level + 1)
            while (true) {
                val operator = LEVELS[level].firstOrNull { isOp(it) } ?: return left
                pos++
                left = BinaryExpression(operator, left, parseBinary(level + 1))
            }
        }

        fun parseUnary(): Expression = when {
            accept("!") -> UnaryExpression("!", parseUnary())
            accept("-") -> UnaryExpression("-", parseUnary())
            else -> parsePrimary()
        }

        fun parsePrimary(): Expression {
            val token = peek()
            return when {
                token.kind == Kind.NUMBER -> {
                    pos++
                    ConstantExpression(DoubleValue(token.text.toDouble()))
                }
                token.kind == Kind.STRING -> {
                    pos++
                    ConstantExpression(StringValue(token.text))
                }
                token.kind == Kind.NAME -> parseName()
                accept("(") -> parseTernary().also { expect(")") }
                else -> throw error("expected an expression")
            }
        }

        // prefix.name(.name)*, optionally followed by (args) on the last name.
        fun parseName(): Expression {
            val struct = STRUCTS[peek().text] ?: throw error("unknown name")
            pos++
            val names = mutableListOf<String>()
            do {
                expect(".")
                if (peek().kind != Kind.NAME) throw error("expected a name")
                names += tokens[pos++].text
            } while (isOp("."))
            var args: MutableList<Expression>? = null
            if (accept("(")) {
                args = mutableListOf()
                if (!accept(")")) {
                    do {
                        args += parseTernary()
                    } while (accept(","))
                    expect(")")
                }
            }
            return NameExpression(struct, names, args)
        }
    }
}
