/*
 * Turns a molecule that defines an abbreviation into a search query. processMolecule expands its
 * Sgroups, records each atom that carries an attachment mark as a connection atom with an
 * attachment count, clears those marks, and gives every other atom query properties. The query is
 * rebuilt whenever the original is set, and connectionAtoms and attachments are indexed by atom
 * position in that query molecule.
 */
package beldetia.reaction;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GroupDefinition implements Serializable {
	private static final long serialVersionUID = 1L;
	private String abbreviation;
	private Molecule group;
	private Molecule original;
	
	/**
	 * These are atom positions in the processed group molecule; GroupExtractor looks up the search
	 * hit at each of these positions.
	 */
	private List<Integer> connectionAtoms = new ArrayList<Integer>();
	private Map<Integer, Integer> attachments = new HashMap<Integer, Integer>();
	
	
	public GroupDefinition() {}
	public GroupDefinition(String abbreviation, Molecule original) {
		this();
		this.abbreviation = abbreviation;
		this.original = original;
		this.group = processMolecule(original.cloneMolecule());
	}
	
	
	public String getAbbreviation() {
		return abbreviation;
	}
	public void setAbbreviation(String abbreviation) {
		this.abbreviation = abbreviation;
	}
	public Molecule getGroup() {
		return group;
	}
	public Molecule getOriginal() {
		return original;
	}
	public void setOriginal(Molecule original) {
		this.original = original.cloneMolecule();
		this.group = processMolecule(original.cloneMolecule());
	}
	
	/**
	 * Returns null rather than an empty list when no definition matches, so callers test for null
	 * before adding the result.
	 */
	public static List<GroupDefinition> getGroupsOf(String abbreviation, List<GroupDefinition> groupDefinitions) {
		List<GroupDefinition> gd = null;
		
		for(GroupDefinition groupDefinition:groupDefinitions) {
			if(abbreviation.equals(groupDefinition.getAbbreviation())) {
				if(gd==null) {
					gd = new ArrayList<GroupDefinition>();
				}
				
				gd.add(groupDefinition);
			}
		}
		
		return gd;
	}
		
	
	@Override
	public boolean equals(Object obj) {
		// Only abbreviations are compared. A null argument or an object of another type makes the
		// cast or the call throw, and that case returns false.
		try {
			GroupDefinition groupDefinition = (GroupDefinition)obj;
			
			if(!groupDefinition.getAbbreviation().equals(this.getAbbreviation())) {
				return false;
			}
			
			return true;
		} catch(Exception e) {
			return false;
		}
	}
	
	private Molecule processMolecule(Molecule mol) {
		mol.expandSgroups();
		
		for(int i=0; i<mol.getAtomCount(); i++) {
			MolAtom atom = mol.getAtom(i);
			
			if(atom.getAttach() != 0) {
				this.connectionAtoms.add(i);
				// An attach value of 3 counts as two attachment points; any other non-zero value
				// counts as one.
				this.attachments.put(i, (atom.getAttach()==3) ? 2 : 1);
				atom.setAttach(0);
			} else {
				// On non-connection atoms, s is set to -1, h to the implicit hydrogen count, and H
				// to implicit plus explicit hydrogens.
				atom.setQProp("s", -1);
				
				atom.setQProp("h", atom.getImplicitHcount());
				atom.setQProp("H", atom.getImplicitHcount() + atom.getExplicitHcount());
			}
		}
		
		return mol;
	}
	public List<Integer> getConnectionAtoms() {
		return connectionAtoms;
	}
	
	public int getAttachCount(Integer atomIndex) {
		// An atom without an attachment mark gives 0.
		return this.attachments.containsKey(atomIndex) ? this.attachments.get(atomIndex) : 0;
	}
}
