/*
 * Gives each token kind of the MackASM grammar a number, and pairs each number with a printable
 * image in tokenImage so that code holding a token's kind can show it by indexing that array.
 */
package parser;

public interface MackASMConstants {
  /**
   * Kinds 1 to 6 have no constant here. Their images show that kinds 1 to 4 are space, tab,
   * newline and carriage return.
   */
  int EOF = 0;
  int INTEGER_LITERAL = 7;
  int DECIMAL_LITERAL = 8;
  int HEX_LITERAL = 9;
  int CHARACTER_LITERAL = 10;
  int STRING_LITERAL = 11;
  int SYSCALL = 12;
  int SECTION = 13;
  int ARSHIFT = 14;
  int RETURN = 15;
  int RSHIFT = 16;
  int STRING = 17;
  int LSHIFT = 18;
  int CONST = 19;
  int CLEAR = 20;
  int START = 21;
  int ARRAY = 22;
  int STORE = 23;
  int DOT_FAR = 24;
  int DATA_SEC = 25;
  int DATA = 26;
  int CODE_SEC = 27;
  int PUSH = 28;
  int CALL = 29;
  int LOAD = 30;
  int BSS_SEC = 31;
  int DOT_DNZ = 32;
  int POP = 33;
  int DUP = 34;
  int ADD = 35;
  int SUB = 36;
  int MUL = 37;
  int DIV = 38;
  int AND = 39;
  int XOR = 40;
  int NOT = 41;
  int NEG = 42;
  int DOT_NEG1 = 43;
  int DOT_LT = 44;
  int DOT_LE = 45;
  int DOT_EQ = 46;
  int DOT_NE = 47;
  int DOT_GE = 48;
  int DOT_GT = 49;
  int ARROW = 50;
  int DOT_P = 51;
  int DOT_B = 52;
  int DOT_L = 53;
  int OR = 54;
  /**
   * B (55) is the bare "b" keyword, which is a separate kind from DOT_B (52), the ".b" token.
   */
  int B = 55;
  int COLON = 56;
  int IDENTIFIER = 57;
  int LETTER = 58;
  int DIGIT = 59;

  /**
   * This is a lexical state number, not a token kind, so it shares the value 0 with EOF.
   */
  int DEFAULT = 0;

  /**
   * Entries are indexed by kind, so entry 57 is "<IDENTIFIER>". Entries 60 to 68, the punctuation
   * from "+" to ",", have no named constant.
   */
  String[] tokenImage = {
    "<EOF>",
    "\" \"",
    "\"\\t\"",
    "\"\\n\"",
    "\"\\r\"",
    "<token of kind 5>",
    "<token of kind 6>",
    "<INTEGER_LITERAL>",
    "<DECIMAL_LITERAL>",
    "<HEX_LITERAL>",
    "<CHARACTER_LITERAL>",
    "<STRING_LITERAL>",
    "\"syscall\"",
    "\"SECTION\"",
    "\"arshift\"",
    "\"return\"",
    "\"rshift\"",
    "\"string\"",
    "\"lshift\"",
    "\"const\"",
    "\"clear\"",
    "\"START\"",
    "\"array\"",
    "\"store\"",
    "\".far\"",
    "\"DATA\"",
    "\"data\"",
    "\"CODE\"",
    "\"push\"",
    "\"call\"",
    "\"load\"",
    "\"BSS\"",
    "\".dnz\"",
    "\"pop\"",
    "\"dup\"",
    "\"add\"",
    "\"sub\"",
    "\"mul\"",
    "\"div\"",
    "\"and\"",
    "\"xor\"",
    "\"not\"",
    "\"neg\"",
    "\".-1\"",
    "\".<\"",
    "\".<=\"",
    "\".=\"",
    "\".<>\"",
    "\".>=\"",
    "\".>\"",
    "\"->\"",
    "\".p\"",
    "\".b\"",
    "\".l\"",
    "\"or\"",
    "\"b\"",
    "\":\"",
    "<IDENTIFIER>",
    "<LETTER>",
    "<DIGIT>",
    "\"+\"",
    "\"-\"",
    "\"*\"",
    "\"/\"",
    "\"(\"",
    "\")\"",
    "\"[\"",
    "\"]\"",
    "\",\"",
  };

}
