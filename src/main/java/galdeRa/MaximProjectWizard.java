/*
 * Runs a two-page new-project wizard: the first page takes the project name and location, the
 * second the chip, board, example and adapter. performFinish reads both pages, including the
 * options page's target and compiler prefix, and passes everything to
 * SupportProjectSetup.createProject. addPages must run before performFinish, because it creates
 * the pages that performFinish reads.
 */
package galdeRa;

import java.net.URI;

import galdeRa.support.SupportProjectSetup;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.dialogs.WizardNewProjectCreationPage;

public class MaximProjectWizard extends Wizard implements INewWizard {

    private WizardNewProjectCreationPage _projectCreationPage;
    private static final String PAGE_NAME = "Create Project";
    private static final String WIZARD_NAME = "Maxim Integrated Microcontroller Project";
    private OptionsPage _optionsPage;

    public MaximProjectWizard() {
        setWindowTitle(WIZARD_NAME);
    }

	@Override
	public void init(IWorkbench workbench, IStructuredSelection selection) {
	}

	@Override
	public void addPages() {
		super.addPages();		
		_projectCreationPage = new WizardNewProjectCreationPage(PAGE_NAME);
		_projectCreationPage.setTitle(PAGE_NAME);
		_projectCreationPage.setDescription("Name project and choose location to put the project.");
		_optionsPage = new OptionsPage("Select Project Configuration");
		_optionsPage.setTitle("Select Project Configuration");
		_optionsPage.setDescription("Choose the chip type, board type, starting example and adapter.");
		// The order of these calls sets the order of the pages, so the options page comes second.
		addPage(_projectCreationPage);
		addPage(_optionsPage);
	}

	@Override
	public boolean performFinish() {
		// This stays null when the default location is kept, and createProject then receives null.
		URI location = null;
		String projectName = _projectCreationPage.getProjectName();
		String chipType = _optionsPage.chipsBox.getText();
		String boardType = _optionsPage.boardBox.getText();
		String exampleType = _optionsPage.exampleBox.getText();
		String adapterType = _optionsPage.adapterBox.getText();
		// This is null if the board's target.txt was missing, empty or unreadable.
		String target = _optionsPage.GetTarget();
		String gcc_prefix = _optionsPage.GetGCC_Prefix();
		if (!_projectCreationPage.useDefaults()) {
			location = _projectCreationPage.getLocationURI();
			System.err.println("location: " + location.toString());
		}
		// The wizard stays open when the project could not be built.
		return SupportProjectSetup.createProject(projectName, location, chipType, boardType, exampleType, adapterType, target, gcc_prefix) != null;
	}

 }
