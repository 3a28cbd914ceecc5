/*
 * Drives the MackASM parser directly with a Mack, as the editor does. It then writes the object
 * file to a temporary file and reads it back section by section. Each nested group checks one part
 * of the language, with its error messages: constant expressions, data definitions with their
 * offsets, and code generation including listing text. The editor test also uses assemble's reader
 * and byte helper, so the object-file layout checked here is asserted there as well.
 */
package editor;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.StringReader;

import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;

import parser.MackASM;
import parser.ParseException;
import parser.TokenMgrError;

class MackASMTest {

    /**
     * The object file as read back: BSS size, DATA bytes, CODE bytes, plus the listing text taken
     * from Mack's generated code.
     */
    record Obj(int bss, byte[] data, byte[] code, String listing) {}

    // Assembles src as the editor does and reads back the object file that Mack writes.
    static Obj assemble( String src ) throws Exception {
        Mack mack = new Mack();
        new MackASM(new StringReader(src), mack).Program();
        // A new temp file per call, deleted when the JVM exits, keeps tests from sharing output.
        File file = File.createTempFile("mack", ".obj");
        file.deleteOnExit();
        mack.write(file);
        return read(file, mack.objCode.toString());
    }

    // Reads an object file's three sections, checking their tags.
    static Obj read( File file, String listing ) throws Exception {
        // The layout checked is fixed: a BSS tag, a length of 4 and the BSS size, then DATA and
        // CODE sections, each as tag, byte count and bytes.
        try( DataInputStream in = new DataInputStream(new FileInputStream(file)) ) {
            assertEquals(0x00425353, in.readInt());
            assertEquals(4, in.readInt());
            int bss = in.readInt();
            assertEquals(0x44415441, in.readInt());
            byte[] data = in.readNBytes(in.readInt());
            assertEquals(0x434f4445, in.readInt());
            byte[] code = in.readNBytes(in.readInt());
            // Reading -1 here proves nothing follows the CODE section.
            assertEquals(-1, in.read());
            return new Obj(bss, data, code, listing);
        }
    }

    /**
     * Narrows each int to a byte so expectations can be written as 0xFF or -1 alike; 255 and -1
     * both become the byte -1.
     */
    static byte[] bytes( int... values ) {
        byte[] b = new byte[values.length];
        for( int i = 0 ; i < values.length ; i++ )
            b[i] = (byte)values[i];
        return b;
    }

    /**
     * Assembler checks report through Error, so the match is on message text; src labels the
     * failure.
     */
    static void assertError( String src, String message ) {
        Error e = assertThrows(Error.class, () -> assemble(src), src);
        assertTrue(e.getMessage().contains(message), e.getMessage());
    }


    @Nested
    class Expressions {

        @Test
        void constantsAndExpressionsAreEvaluated() throws Exception {
            // Expected values: A is 2+3*4=14 and B is (2+3)*4=20, so C is 0x1F-14=17; 10-4-3=3 and
            // 100/10/5=2 show left-to-right grouping, and -A+20=6.
            Obj obj = assemble(
                "const A 2+3*4      // 14\n"
              + "/* a block\n comment */ const B (2+3)*4\n"
              + "SECTION DATA\n"
              + "const C 0x1F-A\n"
              + "data.b v A, B, C, -A+20, 10-4-3, 100/10/5, -(1+1)\n"
              + "data.b 'A', '\\n', '\\'', '\\65', 0xff\n"
              + "data.l 0xFFFFFFFF\n");
            assertArrayEquals(bytes(14, 20, 17, 6, 3, 2, -2, 65, 10, 39, 65, 255, -1, -1, -1, -1), obj.data());
        }

        @Test
        void errors() {
            // A redefinition names the earlier value; an unknown character fails in the lexer as
            // TokenMgrError, and a syntax error is a ParseException whose message gives the line,
            // here 3.
            assertError("const A 1\nconst A 2\n", "\"A\" has already been defined to be 1");
            assertError("const A B\n", "Identifier \"B\" is undefined");
            assertThrows(TokenMgrError.class, () -> assemble("const A @\n"));
            ParseException e = assertThrows(ParseException.class, () -> assemble("SECTION CODE\n  push 1\n  push )\n"));
            assertTrue(e.getMessage().contains("line 3"), e.getMessage());
        }
    }


    @Nested
    class Data {

        @Test
        void everyFormOfDefinition() throws Exception {
            // Sizes follow from the offsets: data.b takes 1 byte, data.p 2, plain data 4 and
            // array.l [2+1] 12. With the unnamed byte and array.p [2], the BSS totals
            // 1+2+4+12+1+4=24. DATA offsets continue from there: bytes at 24, word 27, long 29,
            // table 37, hello 43.
            Obj obj = assemble(
                "SECTION BSS\n"
              + "    data.b flag\n"
              + "    data.p ptr\n"
              + "    data count\n"
              + "    array.l buf [2+1]\n"
              + "    data.b\n"
              + "    array.p [2]\n"
              + "SECTION DATA\n"
              + "    data.b bytes 1, 2, 'A'\n"
              + "    data.p word 0x1234\n"
              + "    data.l long -2\n"
              + "    data 5\n"
              + "    array.p table [3] 0x0102\n"
              + "    string hello \"a\\tb\\\\\\\"\\65\\\nc\"\n"
              + "    string \"x\\\r\ny\"\n"
              + "    data.b offsets flag, ptr, count, buf, bytes, word, long, table, hello\n");
            assertEquals(24, obj.bss());
            // array.p table [3] 0x0102 repeats its value in three 2-byte slots. Each string ends
            // in a zero byte, and a backslash before LF or CRLF drops the line break, joining c to
            // the first string and y to the second.
            assertArrayEquals(bytes(1, 2, 'A', 0x12, 0x34, 0xFF, 0xFF, 0xFF, 0xFE, 0, 0, 0, 5,
                                    1, 2, 1, 2, 1, 2, 'a', 9, 'b', '\\', '"', 65, 'c', 0, 'x', 'y', 0,
                                    0, 1, 3, 7, 24, 27, 29, 37, 43), obj.data());
        }

        @Test
        void errors() {
            // A BSS definition after DATA is rejected, and a name reused by any data or string
            // definition reports the offset of the first.
            assertError("SECTION DATA data.b x 1\nSECTION BSS data\n", "must be defined BEFORE any data");
            assertError("SECTION BSS data x\ndata.b x\n", "\"x\" has already been defined at offset 0");
            assertError("SECTION DATA data x 1\nstring x \"a\"\n", "String \"x\" has already been defined at offset 0");
        }
    }


    @Nested
    class Code {

        @Test
        void everyInstructionAndPush() throws Exception {
            // Covers each push form, every listed operation and branch, and backward and forward
            // label references, including .far ones.
            Obj obj = assemble(
                "SECTION BSS\n"
              + "    data.b flag\n"
              + "    data.p ptr\n"
              + "    data val\n"
              + "SECTION DATA\n"
              + "    string msg \"hi\"\n"
              + "SECTION CODE\n"
              + "START:\n"
              + "    push flag\n"
              + "    push ptr + 1\n"
              + "    push val\n"
              + "    push.p msg\n"
              + "    push 0x1000\n"
              + "    push -2\n"
              + "    push 0x7000\n"
              + "    push 0x12345\n"
              + "    push -> START\n"
              + "    push -> end.far\n"
              + "    pop dup add sub mul div and or xor not neg lshift rshift arshift clear return syscall\n"
              + "    load.b load.p load.l load store.b store.p store.l store\n"
              + "loop:\n"
              + "    b.-1 -> loop\n"
              + "    b.< -> end  b.<= -> end  b.= -> end  b.<> -> end  b.>= -> end  b.> -> end  b -> end\n"
              + "    b.dnz -> loop\n"
              + "    call -> end.far\n"
              + "    b\n"
              + "    call\n"
              + "end:\n"
              + "    return\n");
            assertArrayEquals(bytes(0x00, 0xE1, 0x02, 0xE2, 0x03, 0xE3, 0x07, 0x90, 0x00, 0xBF, 0xFE,
                                    0xA0, 0x70, 0x00, 0xA1, 0x00, 0x01, 0x23, 0x45, 0x00, 0x80, 0x48,
                                    0xC0, 0xC1, 0xC2, 0xC3, 0xC4, 0xC5, 0xC6, 0xC7, 0xC8, 0xC9, 0xCA,
                                    0xCB, 0xCC, 0xCD, 0xF0, 0xF1, 0xF2,
                                    0xE1, 0xE2, 0xE3, 0xE3, 0xE5, 0xE6, 0xE7, 0xE7,
                                    0xBF, 0xFD, 0xD0, 0x14, 0xD1, 0x12, 0xD2, 0x10, 0xD3, 0x0E, 0xD4,
                                    0x0C, 0xD5, 0x0A, 0xD6, 0x08, 0xD7, 0xBF, 0xEC, 0xD8, 0x80, 0x02,
                                    0xDF, 0xD7, 0xDF, 0xF1), obj.code());
            String listing = obj.listing();
            // push ptr + 1 lists as a push of address 2, ptr's offset 1 plus one, followed by a
            // 2-byte load because ptr is a data.p.
            assertTrue(listing.contains("1+1\t2\t02\t// Push 2 (0x2)\n2+0\t3\tE2\t// Operand 2-byte Load.\n"), listing);
            assertTrue(listing.contains("\tC2\t// add\t line: 19\n"), listing);
            // An untracked stack effect (b.dnz) leaves the depth as it was.
            assertTrue(listing.contains("1 \t42\tD8\t// b ->loop (2f)\t line: 24\n1+1\t43\t"), listing);
            // Forward references to end are backpatched once end is reached; each patch is listed
            // with its reference number and the push size used.
            assertTrue(listing.contains("\t3e\t08\t// Backpatck ref #8 of \"end\" with a 1-byte Push 8 (8)\n"), listing);
            assertTrue(listing.contains("\t14\t8048\t// Backpatck ref #1 of \"end\" with a 2-byte Push 72 (48)\n"), listing);
        }

        @Test
        void errors() {
            assertError("SECTION CODE a: a:\n", "Label \"a\" has already been defined at offset 0");
            assertError("const c 1\nSECTION CODE c:\n", "Constant \"c\" is being usage as a label.");
            assertError("SECTION BSS data v\nSECTION CODE v:\n", "Variable \"v\" is being usage as a label.");
            assertError("SECTION CODE b -> nowhere\n", "Label  \"nowhere\" was never defined.");
            // Seventy pops put end beyond what a plain forward reference may reach, so the
            // assembler asks for end.far.
            assertError("SECTION CODE push -> end\n" + "pop ".repeat(70) + "end:\n",
                        "Label too far forward. Reference #1 should be \"end.far\".");
            assertError("SECTION CODE b -> x.far.far.far.far\nx:\n", "Label reference of \"x\" has too many \".far\" prefixes.");
            assertError("SECTION BSS data x data y\nSECTION CODE push x + y\n", "Cannot reference multiple variables in a single operand.");
            // The string "ab" with its terminating zero is 3 bytes, a size push cannot load
            // implicitly.
            assertError("SECTION DATA string s \"ab\"\nSECTION CODE push s\n", "Cannot load 3 bytes from address 0 implicitly.");
        }
    }
}
