/*
 * Builds the options page in a new shell before each test and picks combo items the way a user
 * would. It then checks how each choice fills the next combo: the chip fills the boards, and the
 * board fills the examples, the target and the adapters. Whether the page is complete is checked
 * after each step, and each test's shell is disposed so no widgets carry over between tests.
 */
package galdeRa;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Set;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Drives the options page on the stand-in SDK (MAXIM_PATH is set by the build) the way it drives itself. */
public class OptionsPageTest {

	private Shell shell;
	private OptionsPage page;

	@Before
	public void createPage() {
		shell = new Shell(Display.getDefault());
		// The page name passed here is only a label; the combos exist once createControl has run.
		page = new OptionsPage("options");
		page.createControl(shell);
	}

	@After
	public void disposePage() {
		shell.dispose();
	}

	/**
	 * In SWT, select() alone raises no Selection event, so the listeners are notified by hand;
	 * this is what triggers the page's cascade.
	 */
	private static void choose(Combo box, String item) {
		box.select(box.indexOf(item));
		box.notifyListeners(SWT.Selection, null);
	}

	@Test
	public void choosingAChipCascadesDownToACompletePage() {
		// Sets are compared because the chip order is not part of what is checked.
		assertEquals(Set.of("MAX32620", "MAX32630", "MAX78000"), Set.of(page.chipsBox.getItems()));
		assertFalse(page.isPageComplete());

		choose(page.chipsBox, "MAX32630");
		assertEquals(Set.of("EvKit", "FTHR"), Set.of(page.boardBox.getItems()));
		// Picking a chip also selects the first board, which is why the page is already complete
		// here.
		assertEquals(0, page.boardBox.getSelectionIndex());
		assertTrue(page.isPageComplete());

		choose(page.boardBox, "EvKit");
		// Arrays are compared here, so the example order and the adapter order must match exactly.
		assertArrayEquals(new String[] {"UART", "Hello_World"}, page.exampleBox.getItems());
		assertEquals("Hello_World", page.exampleBox.getText());
		assertEquals("max3263x", page.GetTarget());
		assertArrayEquals(new String[] {"Olimex ARM-USB-OCD-H", "CMSIS-DAP"}, page.adapterBox.getItems());
		assertEquals("Olimex ARM-USB-OCD-H", page.adapterBox.getText());
		assertTrue(page.isPageComplete());
	}

	@Test
	public void chipWithoutAValidBoardLeavesThePageIncomplete() {
		choose(page.chipsBox, "MAX32620");
		// With no usable board, nothing is filled further down the cascade and the page stays
		// incomplete.
		assertEquals(0, page.boardBox.getItemCount());
		assertEquals(0, page.adapterBox.getItemCount());
		assertFalse(page.isPageComplete());
	}

	@Test
	public void boardWithoutHelloWorldOrTargetFallsBackToItsFirstExampleAndNoTarget() {
		choose(page.chipsBox, "MAX32630");
		choose(page.boardBox, "FTHR");
		assertArrayEquals(new String[] {"UART"}, page.exampleBox.getItems());
		assertEquals("UART", page.exampleBox.getText());
		assertNull(page.GetTarget());
		assertEquals("CMSIS-DAP", page.adapterBox.getText());
	}

	@Test
	public void everyExamplesFileIsReadAndNestedExamplesAreListedWhenTheyExist() {
		choose(page.chipsBox, "MAX78000");
		assertEquals(Set.of("CNN/mnist", "Hello_World"), Set.of(page.exampleBox.getItems()));
		assertEquals("Hello_World", page.exampleBox.getText());
		assertEquals("max78000", page.GetTarget());
	}
}
