/*
 * Collects group definitions that are later matched against molecules and contracted into
 * abbreviated groups. Definitions come from a comma-separated specification, from a structure
 * file, or from two shared default sets: abbreviation groups read from a bundled resource and
 * amino acids taken from the amino acid source. Both defaults are built on first use, cached in
 * static fields and guarded by the class lock. The list holds references to the cached
 * definitions, so only clone() gives independent copies.
 */
package beldetia.standardizer.advancedactions;

import beldetia.common.util.BasicEnvironment;
import beldetia.formats.MolImporter;
import beldetia.marvin.io.MPropHandler;
import beldetia.marvin.io.formats.peptide.AminoAcidSource;
import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class GroupList extends ArrayList<GroupDefinition>
		implements
			Cloneable {

	private static final String DEFAULT_ABBREVGROUP_FILE = "/beldetia/marvin/templates/default.abbrevgroup";

	/**
	 * Null until the first call to getDefaultAbbrevgroup(); after that, one list is shared by
	 * every instance.
	 */
	private static List<GroupDefinition> defaultAbbrevGroup;

	private static List<GroupDefinition> defaultAminoAcids;

	/**
	 * Sets the GroupDefinitions of this list to the given list. 
	 * 
	 * @param newList
	 */
	public void setAbbreviations(List<GroupDefinition> newList) {
		// The contents are replaced and not re-sorted.
		clear();
		addAll(newList);
	}

	/**
	 * Adds groups based on a comma separated textual description. An item
	 * of the form file=path loads the groups from the given file and ends
	 * the processing; other items are looked up among the default
	 * abbreviation groups and amino acids.
	 * 
	 * @param specification
	 * @return true
	 */
	public boolean parseString(String specification) {
		// For "A,file=x.mrv,B" the item A is looked up, x.mrv is read, and the method returns
		// before B is processed.
		String[] specItems = specification.split(",");
		for (int i = 0; i < specItems.length; i++) {
			File file = null;
			String trimmed = specItems[i].trim();
			// Any item that starts with "file" and has an '=' after its first character counts as
			// a file item. The path is everything after the first '=', so "fileX=a.mrv" reads
			// a.mrv.
			if (trimmed.startsWith("file") && trimmed.indexOf('=') > 0) {
				file = new File(trimmed.substring(trimmed.indexOf('=') + 1));
				try {
					// A missing file raises IllegalArgumentException from parseFile, which is not
					// caught here and reaches the caller. Only other IOExceptions are logged.
					parseFile(file);
				} catch (IOException e) {
					Logger.getLogger(getClass().getName()).log(Level.SEVERE, "Failed to get abbreviations.", e);
				}
				return true;
			} else {
				List<GroupDefinition> groups = null;
				try {
					// If the abbreviation groups cannot be read, the error is logged, groups stays
					// null and the amino acid lookup below still runs.
					groups = GroupDefinition.getGroupsOf(specItems[i], getDefaultAbbrevgroup());
				} catch (IOException e) {
					Logger.getLogger(getClass().getName()).log(Level.SEVERE, "Failed to get abbreviations.", e);
				}
				if (groups != null) {
					addAll(groups);
				}
				// Both sources are searched, so an item that matches in both adds definitions from
				// each.
				groups = GroupDefinition.getGroupsOf(specItems[i], getDefaultAminoAcids());
				if (groups != null) {
					addAll(groups);
				}
			}
		}
		return true;
	}

	private boolean parseFile(File file) throws IOException {
		
		InputStream is = null;
		try {
			is = new FileInputStream(file);
		} catch (FileNotFoundException e) {
			throw new IllegalArgumentException("Group definition file is not valid: " + file.getAbsolutePath(), e);
		}
		
		// readGroupDefinitions closes the stream in its finally block.
		addAll(readGroupDefinitions(is));
		return false;
	}

	/**
	 * Returns the list of all recognized amino acids as group definitions.
	 * The list is created once.
	 * 
	 * @return the default amino acid group definitions
	 */
	public static synchronized List<GroupDefinition> getDefaultAminoAcids() {
		// Built only on the first call. The method is synchronized, so concurrent first calls
		// cannot build the list twice.
		if (defaultAminoAcids == null) {
			defaultAminoAcids = new ArrayList<GroupDefinition>();
			AminoAcidSource source = AminoAcidSource.getInstance();

			List<Molecule> aminoAcids = source.getExportMols(true);
			for (Molecule original : aminoAcids) {
				// The "long" property of each amino acid becomes the definition's name.
				String long_string = MPropHandler.convertToString(original.properties(), "long");
				GroupDefinition record = new GroupDefinition(long_string, original);
				record.setAminoAcid(true);
				defaultAminoAcids.add(record);
			}

		}

		return defaultAminoAcids;
	}
	
	/**
	 * Returns a list of abbreviations of common, organic substituent groups. 
	 * This list is loaded once from the jar resource.
	 * @return the default abbreviation group definitions
	 * @throws IOException 
	 */
	public static synchronized List<GroupDefinition> getDefaultAbbrevgroup() throws IOException {
		if(defaultAbbrevGroup == null) {
			// The empty list is cached before reading, so if reading throws, later calls return
			// that empty list instead of retrying.
			defaultAbbrevGroup = new ArrayList<GroupDefinition>();
			InputStream is = null;
			is = BasicEnvironment.getResourceAsStream(GroupList.class, DEFAULT_ABBREVGROUP_FILE);
			
			try {
				defaultAbbrevGroup.addAll(readGroupDefinitions(is));
			} finally {
				if(is != null) {
					try {
						is.close();
					} catch(IOException e) {
						//ignore
					}
				}
			}
		}
		return defaultAbbrevGroup;
	}
	
	/**
	 * Each named molecule gives a definition under its name. If its first Sgroup has a non-null
	 * subscript that differs from the name, the same molecule is added again under that subscript.
	 * A molecule named X with subscript Y therefore yields two entries, and an unnamed one with
	 * subscript Y yields one.
	 */
	private static List<GroupDefinition> readGroupDefinitions(InputStream stream) throws IOException {
		
		List<GroupDefinition> result = new ArrayList<GroupDefinition>();
		
		MolImporter importer = null;
		try {
			importer = new MolImporter(stream);
			Molecule mol = null;
			while ((mol = importer.read()) != null) {
				if(mol.getName() != null && !mol.getName().isEmpty()) {
					result.add(new GroupDefinition(mol.getName(), mol));
				}
				if (mol.getSgroupCount() > 0) {
					Sgroup mainGroup = mol.getSgroup(0);
                    if(mainGroup.getSubscript() != null && !mainGroup.getSubscript().equals(mol.getName())) {
                        result.add(new GroupDefinition(mainGroup.getSubscript(), mol));
                    }
				}
			}

		} finally {
			try {
				// When the importer exists, it is closed in place of the raw stream. Close
				// failures are ignored.
				if (importer != null)
					importer.close();
				else
					stream.close();
			} catch (IOException ioe) {
			}
		}
		
		
		return result;
	}

	/**
	 * A failure to read the abbreviation groups is logged, and the amino acids are still added.
	 */
	public void setAll() {
		try {
			this.addAll(getDefaultAbbrevgroup());
		} catch (IOException e) {
			Logger.getLogger(getClass().getName()).log(Level.SEVERE, "Failed to get abbreviations.", e);
		}
		this.addAll(getDefaultAminoAcids());

	}

	/**
	 * Adds every default definition whose abbreviation equals the string exactly, from both
	 * sources. Repeated calls add the same definitions again.
	 */
	public void addGroup(String string) {
		try {
			for (GroupDefinition abbr : getDefaultAbbrevgroup()) {
				if (abbr.getAbbreviation().equals(string)) {
					this.add(abbr);
				}
			}
		} catch (IOException e) {
			Logger.getLogger(getClass().getName()).log(Level.SEVERE, "Failed to get abbreviations.", e);
		}

		for (GroupDefinition abbr : getDefaultAminoAcids()) {
			if (abbr.getAbbreviation().equals(string)) {
				this.add(abbr);
			}
		}
	}

	@Override
	public GroupList clone() {
		
		// super.clone() copies the backing array by reference, so the clone is emptied and
		// refilled with clones of each definition. A definition that cannot be cloned is left out.
		GroupList clone = (GroupList) super.clone();
		
		clone.clear();
		
		for(GroupDefinition addable: this) {
			try {
				clone.add(addable.clone());
			} catch (CloneNotSupportedException e) {
				e.printStackTrace();
			}
		}
		
		return clone;
	}
	
	@Override
	public String toString() {
		
		StringBuilder result = new StringBuilder();
		
		result.append("[groups=");
		
		// A sorted copy is used, so the order of this list is not changed.
		ArrayList<GroupDefinition> list = new ArrayList<GroupDefinition>(this);
		Collections.sort(list);
		
		for(GroupDefinition def: list) {
			result.append(String.valueOf(def));
			// Each entry is followed by "..", giving for example "[groups=A..B..]".
			result.append("..");
		}
		
		result.append("]");
		return result.toString();
	}
}
