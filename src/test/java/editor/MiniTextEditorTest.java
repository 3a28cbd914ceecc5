/*
 * Checks the menu path end to end: it writes a source file, opens it in a real editor on the Swing
 * event thread and clicks the Assemble item. It then reads the prog.obj written beside the source
 * with MackASMTest's reader.
 */
package editor;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// Needs a display: run it under xvfb-run where there is none.
class MiniTextEditorTest {

    @Test
    void assemblesAnOpenedFileFromTheMenu( @TempDir Path dir ) throws Exception {
        Path source = dir.resolve("prog.asm");
        Files.writeString(source, "SECTION BSS data.b x\nSECTION DATA data.b y 7\nSECTION CODE\nSTART: push x\n");
        MiniTextEditor[] editor = new MiniTextEditor[1];
        SwingUtilities.invokeAndWait(() -> {
            editor[0] = new MiniTextEditor();
            // Opening sets the current file, so the save inside assemble writes directly instead
            // of blocking on a Save As dialog.
            editor[0].open(source.toFile());
            // Menu 1 is Assemble and its item 0 runs assemble synchronously, so the object file
            // exists once invokeAndWait returns.
            MiniTextEditor.frame.getJMenuBar().getMenu(1).getItem(0).doClick();
        });
        MackASMTest.Obj obj = MackASMTest.read(dir.resolve("prog.obj").toFile(), editor[0].listing.getText());
        assertTrue(obj.listing().contains("0+1\t0\t00\t// Push 0 (0x0)\n1+0\t1\tE1\t// Operand 1-byte Load.\n"), obj.listing());
        // data.b x gives a 1-byte BSS, data.b y 7 the single DATA byte 7, and push x a push of
        // offset 0 followed by a 1-byte load.
        assertEquals(1, obj.bss());
        assertArrayEquals(MackASMTest.bytes(7), obj.data());
        assertArrayEquals(MackASMTest.bytes(0x00, 0xE1), obj.code());
        // Disposed on the event thread so the window does not outlive the test.
        SwingUtilities.invokeAndWait(() -> MiniTextEditor.frame.dispose());
    }
}
