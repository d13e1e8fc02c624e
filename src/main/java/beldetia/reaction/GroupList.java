/*
 * Collects the group definitions that GroupExtractor searches for, in two lists: amino acids and
 * abbreviations. The lists are filled from a comma-separated parameter, from an XML element, or by
 * setAll. Entries are either picked by name from the defaults or read as molecules from a file or
 * XML text. The defaults are loaded on first request and cached in static fields shared by all
 * instances. getGroups returns both lists with amino acids first, which fixes the order in which
 * groups are matched.
 */
package beldetia.reaction;

import beldetia.checkers.StructureCheckerHelper;
import beldetia.common.util.BasicEnvironment;
import beldetia.formats.MolFormatException;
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
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.dom4j.Element;

public class GroupList implements Serializable {
	private static final long serialVersionUID = 7511499720792606114L;

	/**
	 * Definitions read from a file or from XML text go into this list, not into aminoAcids.
	 */
	private List<GroupDefinition> abbreviations = new ArrayList<GroupDefinition>();
	private List<GroupDefinition> aminoAcids = new ArrayList<GroupDefinition>();
	
	private static final String DEFAULT_ABBREVGROUP_FILE = "/beldetia/marvin/templates/default.abbrevgroup";
	private static List<GroupDefinition> defaultAbbrevGroup;
	private static List<GroupDefinition> defaultAminoAcids;
	
	public GroupList() {}
	
	public List<GroupDefinition> getAbbreviations() {
		return abbreviations;
	}
	public void setAbbreviations(List<GroupDefinition> abbreviations) {
		this.abbreviations = abbreviations;
	}
	public List<GroupDefinition> getAminoAcids() {
		return aminoAcids;
	}
	public void setAminoAcids(List<GroupDefinition> aminoAcids) {
		this.aminoAcids = aminoAcids;
	}
	
	public boolean parseString(String parameterValue) throws StandardizerException {
		// Example: "Me, file=groups.sdf, Et" adds the default entries named Me, then reads
		// groups.sdf and returns, so Et is never looked at.
		String[] groups = parameterValue.split(",");
		for(int i=0; i<groups.length; i++) {
			File groupDefs = null;
			String group = groups[i].trim();
			
			if(group.startsWith("file") && group.indexOf("=")>0) {
				groupDefs = new File(group.substring(group.indexOf("=")+1));
				// list of groups is a file
				parseFile(groupDefs);
				return true;
			} else {
				// Other entries are matched by exact abbreviation against both default lists; a
				// name found in neither adds nothing.
				List<GroupDefinition> gd = GroupDefinition.getGroupsOf(group, getDefaultAbbrevgroup());
				
				if(gd!=null) {
					this.abbreviations.addAll(gd);
				}
				
				gd = GroupDefinition.getGroupsOf(group, getDefaultAminoAcids());
				
				if(gd!=null) {
					this.aminoAcids.addAll(gd);
				}
			}
		}
		
		return true;
	}
	
	/**
	 * get groups from parameter value (file)
	 * 
	 * @param groupsFile containing file
	 * @throws StandardizerException
	 */
	private boolean parseFile(File groupsFile) throws StandardizerException {
		InputStream abbrevgroupsIn = null;
		try {
			abbrevgroupsIn = new FileInputStream(groupsFile);
		} catch (FileNotFoundException e) {
			throw new StandardizerException("Group definition file is not valid: " + groupsFile.getAbsolutePath());
		} 
		
		// The return value of this method is not read by parseString.
		this.abbreviations.addAll(readGroupDefinitions(abbrevgroupsIn));
		
		return false;
	}
	
	
	/**
	 * Default list of amino acids
	 * @return list of default amino acids
	 */
	public static List<GroupDefinition> getDefaultAminoAcids() {
		// Built on the first call from the molecules exported by AminoAcidSource, each named by
		// its "long" property.
		if(GroupList.defaultAminoAcids==null) {
			GroupList.defaultAminoAcids = new ArrayList<GroupDefinition>();
			AminoAcidSource aas = AminoAcidSource.getInstance();
			Vector<Molecule> aminoAcids = aas.getExportMols(true);
			
			for(Iterator<Molecule> iter=aminoAcids.iterator(); iter.hasNext();) {
				Molecule aminoAcid = iter.next();
				
				defaultAminoAcids.add(new GroupDefinition(MPropHandler.convertToString(aminoAcid.properties(), "long"), aminoAcid));
			}
		}
		
		
		return defaultAminoAcids;
	}
	
	/**
	 * Default list of abbreviations
	 * @return list of default abbreviations
	 * @throws StandardizerException
	 */
	public static List<GroupDefinition> getDefaultAbbrevgroup() throws StandardizerException {
		if(GroupList.defaultAbbrevGroup==null) {
			// The cache field is assigned before reading, so after a failed read, later calls
			// return the empty list instead of loading again.
			GroupList.defaultAbbrevGroup = new ArrayList<GroupDefinition>();
			
			InputStream abbrevgroupsIn = null;
			// The resource path is resolved through the StructureCheckerHelper class.
			abbrevgroupsIn = (InputStream) BasicEnvironment.getResourceAsStream(StructureCheckerHelper.class, DEFAULT_ABBREVGROUP_FILE);
			
			try {
				GroupList.defaultAbbrevGroup.addAll(readGroupDefinitions(abbrevgroupsIn));
			} catch (StandardizerException e1) {
				throw new StandardizerException("The default.abbrevgroup can not be loaded!", e1);
			}
			
			if(abbrevgroupsIn!=null) {
				try { abbrevgroupsIn.close(); } catch (IOException e) { e.printStackTrace(); }
			}
		}
		
		return GroupList.defaultAbbrevGroup;
	}
	/**
	 * Reads group definitions from the molecules of the stream.
	 * 
	 * @param is input stream of molecules
	 * @return list of group definitions
	 * @throws StandardizerException 
	 */
	private static List<GroupDefinition> readGroupDefinitions(InputStream is) throws StandardizerException {
		List<GroupDefinition> gdList = new ArrayList<GroupDefinition>();
		
		MolImporter mi = null;
		try {
			mi = new MolImporter(is);
			Molecule molecule = null;
			
			while(true) {
				molecule = mi.read();
				if(molecule == null) {
					break;
				}
				
				// A molecule without a name still yields a definition from its first Sgroup's
				// subscript. A named molecule whose first Sgroup has a different subscript yields
				// two definitions from the same structure.
				if(molecule.getName()!=null && molecule.getName().isEmpty() == false) {
					gdList.add(new GroupDefinition(molecule.getName(), molecule));
				}
				if(molecule.getSgroupCount()>0) {
					Sgroup sgroup = molecule.getSgroup(0);
					
					if(sgroup.getSubscript()!=null && sgroup.getSubscript().equals(molecule.getName())==false) {
						gdList.add(new GroupDefinition(sgroup.getSubscript(), molecule));
					}
				}
			} 
		} catch (MolFormatException me) {
			throw new StandardizerException("Could not process group definition list. ", me);
		} catch (IOException ioe) {
			throw new StandardizerException("Could not process group definition list. ", ioe);
		} finally {
			try {
				// Closing the importer covers the stream; the stream is closed directly only when
				// the importer could not be created.
				if(mi!=null) {
					mi.close();
				} else {
					is.close();
				}
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}
		
		return gdList;
	}
	
	/**
	 * A new outer list is built on each call, but the inner lists are this instance's own list
	 * objects.
	 */
	public List<List<GroupDefinition>> getGroups() {
		List<List<GroupDefinition>> groups = new ArrayList<List<GroupDefinition>>();
		
		groups.add(aminoAcids);
		groups.add(abbreviations);
		
		return groups;
	}
	
	/**
	 * Assigns the cached default lists themselves, so this instance shares those list objects with
	 * every other caller of setAll.
	 */
	public void setAll() throws StandardizerException {
		abbreviations = getDefaultAbbrevgroup();
		aminoAcids = getDefaultAminoAcids();
	}
	
	@SuppressWarnings("unchecked")
	public void parseXML(Element actionNode) throws StandardizerException {
		// An element with no children selects every default group.
		if(actionNode.elements().size()==0) {
			setAll();
		} else {
			for(Iterator<Element> groupsIter = (Iterator<Element>) actionNode.elementIterator();groupsIter.hasNext();) {
				Element groupElement = groupsIter.next();
				
				
				String abbrev = null;
				
				if(groupElement.attribute("abbr")!=null) {
					abbrev = groupElement.attribute("abbr").getText();
				} else {
					// A child without an abbr attribute aborts the whole parse, and the exception
					// message includes that child's XML.
					throw new StandardizerException("Could not process group definition from XML. " + groupElement.asXML());
				}
				
				// A child with no text picks the default groups with that abbreviation. A child
				// with text supplies its own structure, imported from that text.
				if(groupElement.getText()==null || groupElement.getText().isEmpty()) {
					List<GroupDefinition> gd = GroupDefinition.getGroupsOf(abbrev, getDefaultAbbrevgroup());
					
					if(gd!=null) {
						this.abbreviations.addAll(gd);
					}
					
					gd = GroupDefinition.getGroupsOf(abbrev, getDefaultAminoAcids());
					
					if(gd!=null) {
						this.aminoAcids.addAll(gd);
					}
					
				} else {
					String asText = groupElement.getText();
					Molecule mol = null;
					try {
						// The no-argument constructor leaves the query unset; setOriginal is what
						// builds it and fills the connection atoms.
						GroupDefinition group = new GroupDefinition();
						mol = MolImporter.importMol(asText);
						
						group.setAbbreviation(abbrev);
						group.setOriginal(mol.cloneMolecule());
						
						abbreviations.add(group);
					} catch (MolFormatException e) {
						throw new StandardizerException("Could not process group definition of create group: " + asText, e);
					}
					
				}
			} // end of iterate group definitions
		}
	}
}
