/*
 * Replaces matching substructures of a molecule with contracted superatom Sgroups named by group
 * abbreviations. createGroups first marks the atoms of the molecule's existing Sgroups as used. It
 * then runs a substructure search for every definition, in GroupList order, with amino acids
 * before abbreviations. Each hit that passes isValidHit becomes a superatom, and its atoms join
 * the used set, so later hits cannot claim them again. Finally the Sgroups are contracted and the
 * molecule is cleaned.
 */
package beldetia.reaction;

import beldetia.calculations.clean.Cleaner;
import beldetia.sss.search.MolSearchOptions;
import beldetia.sss.search.SearchException;
import beldetia.sss.search.StandardizedMolSearch;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.SuperatomSgroup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class GroupExtractor {
	GroupList groupList;
	
	public GroupExtractor(GroupList groupList) {
		this.groupList = groupList;
	}
	
	
	public void createGroups(Molecule mol) {
		// flag atoms used for acronym extraction (atoms included in originally defined s-groups)
		int[] usedAtoms = new int[0];
		
		// The array is taken before expanding, so the atoms of the Sgroups already present can
		// still be listed afterwards.
		final Sgroup[] sgroups = mol.getSgroupArray();                    
		mol.expandSgroups();
		
		for (int i = 0; i < sgroups.length; i++) {
			int[] indices = new int[sgroups[i].getAtomCount()];
			
			for (int j = 0; j < indices.length; j++) {
				indices[j] = mol.indexOf(sgroups[i].getAtom(j));
			}
			
			usedAtoms = concat(usedAtoms, indices);
		}
		
		// go through all abbreviation groups
		for(int i=0; i<groupList.getGroups().size(); i++) {
			for(GroupDefinition groupDefinition:groupList.getGroups().get(i)) {
				StandardizedMolSearch search = new StandardizedMolSearch();
				
				MolSearchOptions options = new MolSearchOptions(2);
				options.setOrderSensitiveSearch(false);
				
				// The used atoms are passed to setTarget. The target is set again after each
				// accepted hit so that the search sees the growing used set.
				search.setTarget(mol, usedAtoms);
				search.setSearchOptions(options);
				search.setQuery(groupDefinition.getGroup());
				
				try {
					int[] atomList = null;
					SuperatomSgroup superatom = null;
					
					while( (atomList = search.findNext()) != null ) {
						if( !isValidHit(groupDefinition, atomList, mol) ) {
							continue;
						}
						
						superatom = new SuperatomSgroup(mol);
						
						superatom.setSubscript(groupDefinition.getAbbreviation());
						
						for(int atomIndex = 0; atomIndex < atomList.length; atomIndex++) {
							mol.setSgroupParent(mol.getAtom(atomList[atomIndex]), superatom, true);
						}
						
						usedAtoms = concat(usedAtoms, atomList);
						search.setTarget(mol, usedAtoms);
					}
				} catch (SearchException e) {
					e.printStackTrace();
				}
			}
		}
		
		mol.contractSgroups();
                mol.setGUIContracted(true);
		
		Cleaner.clean(mol, 2, null);
	}
	
	/**
	 * For each connection atom, the matched atom may have at most its query bond count plus its
	 * attach count. For example, a query atom with 1 bond and attach count 1 rejects a molecule
	 * atom with 3 bonds. Every bond that leaves the hit from that atom must also have type 1 or
	 * lower.
	 */
	private boolean isValidHit(GroupDefinition groupDefinition, int[] atomList, Molecule mol) {
		for(Integer groupAtomIndex:groupDefinition.getConnectionAtoms()) {
			MolAtom molAtom = mol.getAtom(atomList[groupAtomIndex]);
			MolAtom queryAtom = groupDefinition.getGroup().getAtom(groupAtomIndex);
			
			if(molAtom.getBondCount() > (queryAtom.getBondCount() + groupDefinition.getAttachCount(groupAtomIndex))) {
				return false;
			}
			
			List<MolBond> bondList = getNewBonds(atomList, groupAtomIndex, mol, groupDefinition.getGroup());
			
			if(bondList != null) {
				if(!isAllSimple(bondList)) {
					return false;
				}
			}
		}
		
		return true;
	}
	
	private boolean isAllSimple(List<MolBond> bondList) {
		for(MolBond molBond:bondList) {
			if(molBond.getType()>1) {
				return false;
			}
		}
		
		return true;
	}
	
	private List<MolBond> getNewBonds(int[] atomList, Integer groupAtomIndex, Molecule mol, Molecule group) {
		List<MolBond> bondList = new ArrayList<MolBond>();
		
		// Positions in atomList match query atom indices, so atomList itself must stay unsorted.
		MolAtom atom = mol.getAtom(atomList[groupAtomIndex]);
		
		// binary search needs a sorted copy of the hit
		int[] sortedAtomList = atomList.clone();
		Arrays.sort(sortedAtomList);
		
		for(int i=0; i<atom.getBondCount(); i++) {
			int molAtomIndex = mol.indexOf(atom.getLigand(i));
			
			// A negative binarySearch result means the ligand lies outside the hit, so this bond
			// leads out of the group.
			if(0 > Arrays.binarySearch(sortedAtomList, molAtomIndex)) {
				bondList.add(atom.getBond(i));
			}
		}
		
		return bondList;
	}
	
	/**
	 * Duplicates are kept; the result is a new array whose length is a plus b.
	 */
	private static int[] concat(int[] a, int[] b) {
		int[] c = new int[a.length + b.length];
		System.arraycopy(a, 0, c, 0, a.length);
		System.arraycopy(b, 0, c, a.length, b.length);
		return c;
	}
}
