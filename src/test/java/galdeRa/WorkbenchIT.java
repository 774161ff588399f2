/*
 * Boots Eclipse inside the test JVM from the properties in its config.ini, on a separate thread,
 * then polls until the plug-in bundle appears. A custom class loader defines the nested Jobs class
 * again, so that the Eclipse and plug-in classes it uses resolve through that bundle. Each test
 * calls one Jobs method by name through inWorkbench; startup first waits for a workbench window.
 * The jobs drive the new-project wizard and the project-creation helper on the display thread,
 * then check the files written to disk.
 */
package galdeRa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.URI;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.adaptor.EclipseStarter;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IURIEditorInput;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.WizardNewProjectCreationPage;
import org.eclipse.ui.wizards.IWizardDescriptor;
import org.junit.BeforeClass;
import org.junit.Test;
import org.osgi.framework.Bundle;

import galdeRa.support.SupportProjectSetup;

/**
 * Starts the Eclipse that the build lays out under target/eclipse in this JVM and runs the jobs in
 * its workbench. The jobs live in {@link Jobs}, which is loaded through the plug-in's bundle, so
 * that the Eclipse classes it uses are the workbench's own and not this JVM's copies.
 */
public class WorkbenchIT {

	/**
	 * This is set once by startEclipse and used by every inWorkbench call.
	 */
	private static ClassLoader pluginSpace;

	@BeforeClass
	public static void startEclipse() throws Throwable {
		String eclipse = System.getProperty("eclipse");
		Properties config = new Properties();
		try (FileReader in = new FileReader(eclipse + "/configuration/config.ini")) {
			config.load(in);
		}
		Map<String, String> properties = new HashMap<>();
		config.forEach((key, value) -> properties.put((String) key, (String) value));
		// The config.ini values come first; the three areas are then overridden so the
		// configuration and workspace sit in their own directories next to the install.
		properties.put("osgi.install.area", eclipse);
		properties.put("osgi.configuration.area", eclipse + "/../it-configuration");
		properties.put("osgi.instance.area", eclipse + "/../it-workspace");
		EclipseStarter.setInitialProperties(properties);
		// EclipseStarter.run does not return until the platform stops, so it gets its own thread;
		// its exceptions are only printed, and a failed start leaves plugin null.
		new Thread(() -> {
			try {
				EclipseStarter.run(new String[0], null);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}, "workbench").start();
		Bundle plugin = null;
		// Polls up to 600 times at 100 ms, about 60 seconds, for the system bundle context and
		// then for the bundle named galdeRa.
		for (int i = 0; i < 600 && plugin == null; i++) {
			Thread.sleep(100);
			if (EclipseStarter.getSystemBundleContext() != null)
				plugin = Arrays.stream(EclipseStarter.getSystemBundleContext().getBundles())
						.filter(bundle -> "galdeRa".equals(bundle.getSymbolicName())).findFirst().orElse(null);
		}
		// An effectively final copy is needed so the anonymous loader can capture it.
		Bundle bundle = plugin;
		pluginSpace = new ClassLoader(WorkbenchIT.class.getClassLoader()) {
			@Override
			protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
				// Any class other than a nested class of WorkbenchIT is tried in the bundle first,
				// and the parent loader is used only when the bundle cannot load it.
				if (!name.startsWith(WorkbenchIT.class.getName() + "$")) {
					try {
						return bundle.loadClass(name);
					} catch (ClassNotFoundException e) {
						return super.loadClass(name, resolve);
					}
				}
				// Nested classes are defined here from the parent's class bytes, which makes this
				// loader their defining loader, so their references such as PlatformUI come back
				// through loadClass to the bundle. The lock and findLoadedClass ensure each name
				// is defined only once.
				synchronized (getClassLoadingLock(name)) {
					Class<?> loaded = findLoadedClass(name);
					if (loaded != null)
						return loaded;
					try (InputStream in = getParent().getResourceAsStream(name.replace('.', '/') + ".class")) {
						byte[] bytes = in.readAllBytes();
						return defineClass(name, bytes, 0, bytes.length);
					} catch (IOException e) {
						throw new ClassNotFoundException(name, e);
					}
				}
			}
		};
		// Tests start only after the workbench shows an active window.
		inWorkbench("waitForWindow");
	}

	private static void inWorkbench(String job) throws Throwable {
		try {
			// The job must be a public static no-argument method of Jobs.
			pluginSpace.loadClass(WorkbenchIT.class.getName() + "$Jobs").getMethod(job).invoke(null);
		} catch (InvocationTargetException e) {
			// Unwrapping the exception makes an assertion failure inside the job fail the test
			// directly.
			throw e.getCause();
		}
	}

	@Test
	public void newProjectWizardListsTheWizardAndNextLeadsToTheOptionsPage() throws Throwable {
		inWorkbench("openWizard");
	}

	@Test
	public void finishCreatesTheProjectInTheWorkspace() throws Throwable {
		inWorkbench("createInWorkspace");
	}

	@Test
	public void finishCreatesTheProjectAtAChosenLocation() throws Throwable {
		inWorkbench("createElsewhere");
	}

	@Test
	public void finishUpdatesTheSettingsOfAProjectWhoseNameHasASpace() throws Throwable {
		inWorkbench("createWithASpace");
	}

	public static class Jobs {

		public static void waitForWindow() throws InterruptedException {
			for (int i = 0; i < 600; i++) {
				// The active window is read on the display thread through syncCall; after about 60
				// seconds the method returns without failing.
				if (PlatformUI.isWorkbenchRunning() && PlatformUI.getWorkbench().getDisplay()
						.syncCall(() -> PlatformUI.getWorkbench().getActiveWorkbenchWindow() != null))
					return;
				Thread.sleep(100);
			}
		}

		public static void openWizard() throws Exception {
			IWizardDescriptor wizard = PlatformUI.getWorkbench().getNewWizardRegistry().findWizard("galdeRa.MaximProjectWizard");
			assertEquals("Maxim Integrated", wizard.getCategory().getLabel());
			assertTrue(Arrays.asList(wizard.getTags()).contains("project"));
			// The dialog and its widgets are created and used on the display thread.
			PlatformUI.getWorkbench().getDisplay().syncCall(() -> {
				WizardDialog dialog = new WizardDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), wizard.createWizard());
				dialog.create();
				assertEquals(MaximProjectWizard.class, dialog.getCurrentPage().getWizard().getClass());
				assertTrue(dialog.getCurrentPage() instanceof WizardNewProjectCreationPage);
				IWizardPage options = dialog.getCurrentPage().getNextPage();
				dialog.showPage(options);
				assertEquals("Select Project Configuration", dialog.getCurrentPage().getTitle());
				// The chip combo is found by position, as the second child of the options page's
				// top composite, so this depends on the order of the page's controls.
				Combo chips = (Combo) ((Composite) options.getControl()).getChildren()[1];
				assertEquals(3, chips.getItemCount());
				return dialog.close();
			});
		}

		public static void createInWorkspace() throws IOException {
			// A null location means the project is created in the workspace root under its name.
			File dir = create("demo", null, "max3263x");
			assertEquals(ResourcesPlugin.getWorkspace().getRoot().getLocation().append("demo").toFile(), dir);
			assertTrue(new File(dir, "Makefile").isFile());
			assertFalse(new File(dir, "ARM").exists());
			// The launch file is named after the project, not after the example.
			assertFalse(new File(dir, "Hello_World.launch").exists());
			assertTrue(read(dir, ".cproject").contains("name=\"demo\""));
			String launch = read(dir, "demo.launch");
			assertTrue(launch, launch.contains("value=\"demo\""));
			assertTrue(launch, launch.contains("build/max3263x.elf"));
			assertTrue(launch, launch.contains("halt MAX32630"));
			// The launch holds the adapter's interface config followed by the chosen target's
			// config.
			assertTrue(launch, launch.contains("interface/olimex-arm-usb-ocd-h.cfg -f target/max3263x.cfg"));
		}

		public static void createElsewhere() throws IOException {
			// The project is placed outside the workspace, in a sibling of the install directory.
			File elsewhere = new File(new File(System.getProperty("eclipse")).getParentFile(), "elsewhere/demo2");
			File dir = create("demo2", elsewhere.toURI(), null);
			assertEquals(elsewhere, dir);
			// With no target given, the launch still names the chip's config, the chip name in
			// lower case.
			assertTrue(read(dir, "demo2.launch").contains("target/max32630.cfg"));
		}

		public static void createWithASpace() throws IOException {
			// Only create's shared checks apply here: the launch file name replaces the space with
			// an underscore, while .project and the prefs keep the name unchanged.
			create("my demo", null, null);
		}

		/** Creates a project from MAX32630's Hello_World and checks what every project holds. */
		private static File create(String name, URI location, String target) throws IOException {
			// Chip, board, example, adapter and compiler prefix are fixed; only the name, location
			// and target vary between callers.
			IProject project = PlatformUI.getWorkbench().getDisplay().syncCall(() -> SupportProjectSetup.createProject(
					name, location, "MAX32630", "EvKit", "Hello_World", "Olimex ARM-USB-OCD-H", target, "arm-none-eabi-"));
			File dir = project.getLocation().toFile();
			// The directory must hold exactly these entries, so any extra file fails the test.
			assertEquals(Set.of(".cproject", ".project", ".settings", "Makefile", "main.c", name.replace(' ', '_') + ".launch"), Set.of(dir.list()));
			assertTrue(read(dir, ".project").contains("<name>" + name + "</name>"));
			String prefs = read(dir, ".settings/org.eclipse.cdt.core.prefs");
			assertTrue(prefs, prefs.contains("environment/project/" + name + "/BOARD/value=EvKit\n"));
			assertTrue(prefs, prefs.contains("environment/project/" + name + "/GCC_PREFIX/value=arm-none-eabi-\n"));
			// main.c must be open in an editor on the active page; getEditor(false) reads editors
			// without restoring them.
			URI mainC = new File(dir, "main.c").toURI();
			assertTrue(PlatformUI.getWorkbench().getDisplay().syncCall(() -> Arrays.stream(
					PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().getEditorReferences())
					.map(editor -> editor.getEditor(false).getEditorInput()).anyMatch(input -> mainC.equals(((IURIEditorInput) input).getURI()))));
			return dir;
		}

		private static String read(File dir, String file) throws IOException {
			// Files.readString decodes the file as UTF-8.
			return Files.readString(new File(dir, file).toPath());
		}
	}
}
