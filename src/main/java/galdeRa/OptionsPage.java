package galdeRa;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

/**
 * Each combo selection refills the boxes after it and selects a default, which cascades down to
 * the adapter box; only an adapter selection marks the page complete.
 */
public class OptionsPage extends WizardPage
{
	//Creating lists and combo boxes used in the New Project dialog
	Combo chipsBox, boardBox, exampleBox, adapterBox;
	String target;
	String gcc_prefix;
	
	public OptionsPage(String Name)
	{
		super(Name);
	}

	
	public String GetTarget()
	{
		return target;
	}
	public String GetGCC_Prefix()
	{
		return gcc_prefix;
	}
	
	@Override
	public void createControl(final Composite parent) 
	{
		//Getting OS variable and using it to find the directories
		//that all library files are stored
		final String mxm = System.getenv("MAXIM_PATH");
		// If MAXIM_PATH is unset, the path begins with "null" and listFiles returns null, so the
		// chip loop below throws.
		File dir = new File(mxm+"//Examples");

		// Creating a composite that has a GridLayout inside of it.
		final Composite composite = new Composite(parent, SWT.NULL);
		initializeDialogUnits(parent);
		composite.setLayout(new GridLayout());
		composite.setLayoutData(new GridData(GridData.FILL_BOTH));
		
		// Labels and combo boxes for each selection
		Label temp = new Label(composite, SWT.NULL);
		temp.setText("Chip type: ");
		chipsBox = new Combo(composite, SWT.BORDER | SWT.READ_ONLY);
		
		temp = new Label(composite, SWT.NULL);
		temp.setText("Select board type: ");
		boardBox = new Combo(composite, SWT.BORDER | SWT.READ_ONLY);
		
		temp = new Label(composite, SWT.NULL);
		temp.setText("Select example type: ");
		exampleBox = new Combo(composite, SWT.BORDER | SWT.READ_ONLY);
		
		temp = new Label(composite, SWT.NULL);
		temp.setText("Select adapter type: ");
		adapterBox = new Combo(composite, SWT.BORDER | SWT.READ_ONLY);
		
		// Setting the GCC Prefix to a default value
		gcc_prefix = "arm-none-eabi-";
		// Cleared here and set only by the board listener, from the first line of target.txt.
		target = null;
		
		//Using the dir variable to get the chip names and adding them to the chip type combo box.
		for(File child : dir.listFiles())
		{
			// MAX32600 and hidden entries such as ".git" are kept out of the chip list.
			if(child.getName().equals("MAX32600") || child.getName().startsWith("."))
				continue;
			chipsBox.add(child.getName());
		}
		
		// Setting the layout of the combo boxes.
		chipsBox.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		chipsBox.setEnabled(true);
		boardBox.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		boardBox.setEnabled(false);
		exampleBox.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		exampleBox.setEnabled(false);
		adapterBox.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		adapterBox.setEnabled(false);

		// Adding a listener to the chips box.
		chipsBox.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// Clear every later box so that no choice from an earlier chip survives.
				boardBox.removeAll();
				exampleBox.removeAll();
				adapterBox.removeAll();
				setPageComplete(false);

				// Does not run this section of code if MAX32600’s are
				// selected because no supporting libraries and files are there.
				if( !chipsBox.getText().equals("MAX32600")){

					// Populate the board box with the various boards that are available for a given chip type.
					File dir = new File(mxm + "//Libraries//Boards//" + chipsBox.getText());
					
					// Populate combo box with all of the boards supported for selected chip type
					for(File child : dir.listFiles())
					{
						// Only add board modules that have all the correct files needed for development.
						File examplesFile = new File(mxm + "//Libraries//Boards//" + chipsBox.getText() + "//"+child.getName()+"//examples.txt");
						File adaptersFile = new File(mxm + "//Libraries//Boards//" + chipsBox.getText() + "//"+child.getName()+"//adapters.txt");
						if(examplesFile.exists() && adaptersFile.exists())
							boardBox.add(child.getName());
					}
					
					// A fresh board list has no selection, so the first board is picked and its
					// listener is run by hand, because select() does not fire a selection event.
					if(boardBox.getSelectionIndex() < 0){
						boardBox.select(0);
						boardBox.notifyListeners(SWT.Selection, null);						
					}
				}
				// These boxes are enabled even when no boards were found.
				boardBox.setEnabled(true);
				exampleBox.setEnabled(true);
				adapterBox.setEnabled(true);
			}
		});

		// Adding a listener to the board box.
		boardBox.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// Resets the example and adapter boxes and marks the page as incomplete.
				exampleBox.removeAll();
				adapterBox.removeAll();
				setPageComplete(false);

				// Does not run this section of code if MAX32600’s are
				// selected because no supporting libraries and files are there.
				if( !chipsBox.getText().equals("MAX32600")){
					
					// Directory of the selected chip and board.
					File example_file = new File(mxm + "//Libraries//Boards//" + chipsBox.getText() + "//" +
							boardBox.getText() + "//");
					
					// Loop reads every "examples*.txt" file in the selected board's directory
					File[] files = example_file.listFiles(new FilenameFilter()
					{
						// Matches names such as "examples.txt" and "examples_extra.txt".
						public boolean accept(File path, String name)
						{
							if( name.startsWith("examples") && name.endsWith(".txt"))
								return true;
							else
								return false;
						}
					});
					
					for( File example_file2 : files) {
						try ( BufferedReader br = new BufferedReader(new FileReader(example_file2)) ) {
							String line;
							
							// Assign and append the example folder directory to a variable.
							example_file = new File(mxm + "//Examples//" + chipsBox.getText()+"//" );
							
								while ((line = br.readLine()) != null)
								{
									
									// A line like "Peripherals/UART" splits into ["Peripherals",
									// "UART"]; the entry is kept only if that folder and subfolder
									// exist under Examples for the chip.
									String[] directory = line.split("/");
									int directory_length = directory.length;
									String last_directory = directory[directory_length-1];
									for(File child: example_file.listFiles())
									{
										if( child.getName().equals(directory[0]))
										{
											// Compare the parent name with the example text file contents
											if(directory_length > 1)
											{
												File parent_directory = new File(mxm + "//Examples//" + chipsBox.getText()+"//"+directory[0]+"//");
												for(File child2: parent_directory.listFiles())
												{
													// Compare that if there is a subdirectory, make sure that file is valid for the project.
													if(child2.getName().equals(last_directory))
													{
														exampleBox.add(line);
														// Hello_World becomes the default if it appears
														// before anything else is selected; its listener
														// then fills the adapter box.
														if(exampleBox.getSelectionIndex() < 0 && line.contentEquals("Hello_World")){
															exampleBox.select(exampleBox.getItemCount() - 1);
															exampleBox.notifyListeners(SWT.Selection, null);					
														}
														// Stop at the first match, so each line is added at
														// most once per directory scan.
														break;
													}
												}
		
											// Else, assume that the project being selected is just fine.
											}else if(directory_length == 1){
												exampleBox.add(last_directory);
												if(exampleBox.getSelectionIndex() < 0 && last_directory.contentEquals("Hello_World")){
													exampleBox.select(exampleBox.getItemCount() - 1);
													exampleBox.notifyListeners(SWT.Selection, null);					
												}
												break;
											}
										}										
									}
								}
						} catch (FileNotFoundException e1) {
							e1.printStackTrace();
						} catch (IOException e1) {
							e1.printStackTrace();
						}
					}
					
					// If no Hello_World was found, fall back to the first example.
					if(exampleBox.getSelectionIndex() < 0){
						exampleBox.select(0);
						exampleBox.notifyListeners(SWT.Selection, null);					
					}
					
					try{
						File targetFile = new File(mxm + "//Libraries//Boards//" + chipsBox.getText() + "//" +
								boardBox.getText() + "//target.txt");
						BufferedReader targetLine = new BufferedReader(new FileReader(targetFile));
						String line;
						// For a first line like "max32630.cfg", target becomes "max32630". An
						// empty or missing file leaves target as null.
						if((line = targetLine.readLine()) != null)
							target = line.replace(".cfg", "");
						else
							target = null;
						// If readLine throws, this close is skipped; the catch only resets target.
						targetLine.close();
					}catch(Exception e1) {
						target = null;
					}
				}
			}
		});

		// Adding a listener to the example box.
		exampleBox.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				
				adapterBox.removeAll();
				setPageComplete(false);

				// Does not run this section of code if MAX32600’s are
				// selected because no supporting libraries and files are there.
				if( !chipsBox.getText().equals("MAX32600")){
					
					// Adapters txt file with all of the adapters for the
					// selected chip and board.
					File adaptersFile = new File(mxm + "//Libraries//Boards//" + chipsBox.getText() + "//" +
							boardBox.getText() + "//adapters.txt");
	
					try (BufferedReader br = new BufferedReader(new FileReader(adaptersFile))) {
						String line;
						
						// read every line of the adapters txt file
						while ((line = br.readLine()) != null) {
							// Only the text before the first comma is shown as the adapter name.
							String[] value = line.split(",");
							adapterBox.add(value[0]);
						}
	
					} catch (FileNotFoundException e1) {
						e1.printStackTrace();
					} catch (IOException e1) {
						e1.printStackTrace();
					}
				}
				// This runs even for MAX32600; on an empty box, select(0) does nothing, and the
				// listener leaves the page incomplete.
				if(adapterBox.getSelectionIndex() < 0){
					adapterBox.select(0);
					adapterBox.notifyListeners(SWT.Selection, null);					
				}
			}
		});

		// adding listener to the adapter box.
		adapterBox.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// Finish is enabled only once an example and an adapter are selected.
				setPageComplete(exampleBox.getSelectionIndex() >= 0 && adapterBox.getSelectionIndex() >= 0);
			}
		});
		
		setErrorMessage(null);
		setMessage(null);
		// The page starts incomplete until the cascade reaches the adapter box.
		setPageComplete(false);
		setControl(composite);
		Dialog.applyDialogFont(composite);
	}
}
