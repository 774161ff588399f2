/*
 * Builds an Eclipse workspace project from an example folder under the directory named by the
 * MAXIM_PATH environment variable, then adapts the copied files to the new project's name, board,
 * debug adapter and GCC prefix. createProject gets or creates the project through
 * createBaseProject, then addToProjectStructure copies the example tree with copyFolder, renames
 * the example inside .project and .cproject, calls updateSettings for the CDT preferences, and
 * fills a launch file from a template. The example files must be copied before updateSettings
 * runs, since it returns at once when .settings is missing. The project is closed, reopened and
 * refreshed at the end so the workspace sees files written directly to disk.
 */
package galdeRa.support;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.filesystem.IFileStore;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;

public class SupportProjectSetup {
	
	// Create support project
	public static IProject createProject(String projectName, URI location, String chip, String board, String example, String adapter, String target, String gcc_prefix) {
		// Create base project
		IProject project = createBaseProject(projectName, location);

		// Extract files from example folder and insert in new project
		try {
			// Add project settings and update project with specific names
			addToProjectStructure(project, chip, board, example, adapter, target, gcc_prefix);
		} catch (CoreException e) {
			// Any failure while copying or rewriting files makes the caller get null, but the
			// project made by createBaseProject is left in the workspace.
			e.printStackTrace();
			project = null;
		} catch (IOException e) {
			e.printStackTrace();
			project = null;
		}

		return project;
	}

	// Create base project
	private static IProject createBaseProject(String projectName, URI location) {
		// getProject only returns a handle; an existing project is returned as is, without being
		// created or opened again.
		IProject newProject = ResourcesPlugin.getWorkspace().getRoot().getProject(projectName);
		if (!newProject.exists()) {
			URI projectLocation = location;
			IProjectDescription desc = newProject.getWorkspace().newProjectDescription(newProject.getName());
			// A null location URI makes Eclipse use the default location, so choosing the
			// workspace root itself gives a normal project under the root.
			if (location != null && ResourcesPlugin.getWorkspace().getRoot().getLocationURI().equals(location)) {
				projectLocation = null;
			}
			desc.setLocationURI(projectLocation);
			desc.setActiveBuildConfig("CDT Builder");

			/*
			 * Create the empty project
			 */
			try {
				newProject.create(desc, null);
				if (!newProject.isOpen()) {
					newProject.open(null);
				}
			} catch (CoreException e) {
				e.printStackTrace();
			}
		}
		return newProject;
	}

	@SuppressWarnings("resource")
	private static void addToProjectStructure(IProject newProject, String chip, String board, String example, String adapter, String target, String gcc_prefix) throws CoreException, IOException {
		String projectPath = newProject.getLocation().toString();
		String mxm_chain = System.getenv("MAXIM_PATH");
		// Spaces become underscores only for the launch file name and the PROJECT placeholder; the
		// other replacements use the raw project name.
		String project = newProject.getName().replace(" ","_");
		String line = "";
		String adapterCmd = "";
		//Copy example files into the project location
		File dir = new File(mxm_chain+"//Examples//"+chip+"//"+example);
		for (File child : dir.listFiles()){
			// Launch files from the example are skipped because a fresh one is generated from the
			// template below.
			if (child.getName().equals("IAR")||child.getName().equals("ARM")||child.getName().endsWith(".launch")){
				continue;
			}
			File src = new File(mxm_chain+"//Examples//"+chip+"//"+example+"//"+child.getName());
			File dest = new File(projectPath+"//"+child.getName());
			copyFolder(src, dest);
			if (child.getName().equals(".cproject")||child.getName().equals(".project")){
				//Update the project, cproject need to contain correct project name in config section
				Charset charset = StandardCharsets.US_ASCII;
				String content = new String(Files.readAllBytes(dest.toPath()), charset);
				// replaceAll treats the example name as a regular expression, and every match in
				// the file becomes the project name.
				content = content.replaceAll(example, newProject.getName());
				Files.write(dest.toPath(), content.getBytes(charset));
			}
		}

		//Update project settings
		updateSettings(newProject.getName(), chip, example, board, gcc_prefix);

		//Open adapters txt for current board get proper cmd
		File file = new File(mxm_chain+"//Libraries//Boards//"+chip+"//"+board+"//adapters.txt");	
		// Each line is split at commas into an adapter name and a command; a line "A,cmd" with
		// adapter "A" sets adapterCmd to "cmd", a later matching line wins, and with no match the
		// ADAPTER placeholder becomes empty.
		try (BufferedReader br = new BufferedReader(new FileReader(file))) {
			while ((line = br.readLine()) != null) {
				String value[] = line.split(",");
				if (value[0].compareTo(adapter) == 0) {
					adapterCmd = value[1];
				}
			}
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		//Open auto generated launch file
		File src = new File(mxm_chain+"//Tools//plugin//olimex.launch");
		File dest = new File(projectPath+"//"+project+".launch");
		copyFolder(src, dest);
		Charset charset = StandardCharsets.US_ASCII;
		String content = new String(Files.readAllBytes(dest.toPath()), charset);
		//Replace placeholders in launch file
		content = content.replaceAll("\\$\\{env_var:PROJECT\\}", project);
		// TARGETLC falls back to the chip name when no target is given, for example chip "Ab12"
		// gives "ab12", while TARGET is always the upper-cased chip, "AB12".
		if(target==null) {
			content = content.replaceAll("\\$\\{env_var:TARGETLC\\}", chip.toLowerCase());
		}else {
			content = content.replaceAll("\\$\\{env_var:TARGETLC\\}", target.toLowerCase());
		}
		content = content.replaceAll("\\$\\{env_var:TARGET\\}", chip.toUpperCase());
		content = content.replaceAll("\\$\\{env_var:ADAPTER\\}", adapterCmd.toLowerCase());
		Files.write(dest.toPath(), content.getBytes(charset));
		//Refresh project
		newProject.close(null);
		newProject.open(null);
		// Check if the file exists in the project
        File fileToOpen = new File(projectPath+"//main.c");
        if (fileToOpen.exists() && fileToOpen.isFile()) {
            IFileStore fileStore = EFS.getLocalFileSystem().getStore(fileToOpen.toURI());
            IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
			// A failure to open the editor is ignored so the new project is still returned.
			try {
				IDE.openEditorOnFileStore(page, fileStore );
			} 
			catch (PartInitException e) {
			}
        }
		newProject.refreshLocal(IResource.DEPTH_INFINITE, null);
	}
	
	private static void copyFolder(File sourceFolder, File destinationFolder) throws IOException {
		// Copies top-down, so mkdir only ever needs to create one level whose parent already
		// exists; existing files at the destination are overwritten.
		if (sourceFolder.isDirectory()) {
			// Verify if folder exists
			if (!destinationFolder.exists()) {
				destinationFolder.mkdir();
			}

			// Iterate over files in current folder
			String files[] = sourceFolder.list();
			for (String file : files) {
				// Sources and destination
				File srcFile = new File(sourceFolder, file);
				File destFile = new File(destinationFolder, file);

				// Recursively copy
				copyFolder(srcFile, destFile);
			}
		} else {
			// Copy file
			Files.copy(sourceFolder.toPath(), destinationFolder.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
	}
	@SuppressWarnings("resource")
	public static void updateSettings(String project, String chip, String example, String board, String gcc_prefix) throws CoreException, IOException {
		String projectPath = ResourcesPlugin.getWorkspace().getRoot().getProject(project).getLocation().toString();
		File dir = new File(projectPath+"//.settings");
		if(!dir.exists()) {	
			return;
		}
		for (File child : dir.listFiles()){
			File dest = new File(projectPath+"//.settings//"+child.getName());
			// Strips the "CNN/" prefix, so "CNN/net" becomes "net" and the replacement below
			// matches the bare example name.
			if(example.contains("CNN/")) {
				example = example.replaceAll("CNN/", "");
			}
			if(child.getName().equals("org.eclipse.cdt.core.prefs")) {
				//Update the GCC prefix and board default example names
				Charset charset = StandardCharsets.US_ASCII;
				String content = new String(Files.readAllBytes(dest.toPath()), charset);
				content = content.replaceAll(example, project);
				//Board Section
				String board_string = "BOARD/value=";
				String prefix_string = "GCC_PREFIX/value=";
				//Find value of board default name of example
				int n = content.indexOf(board_string);
				n+=board_string.length();
				int e = n;
				while(true) {
					if(content.charAt(e)=='\n') {
						break;
					}
					e++;
				}
				String value = content.substring(n, e);
				content = content.replaceAll(value, board);
				//Board Section
				//Prefix Section
				n = content.indexOf(prefix_string);
				n+=prefix_string.length();
				e=n;
				while(true) {
					if(content.charAt(e)=='\n') {
						break;
					}
					e++;
				}
				value = content.substring(n, e);
				content = content.replaceAll(value, gcc_prefix);				
				//Prefix Section
				Files.write(dest.toPath(), content.getBytes(charset));
			}
		}
	}
}
