package beldetia.standardizer.advancedactions;

import beldetia.sss.search.MolSearchOptions;
import beldetia.sss.search.SearchException;
import beldetia.sss.search.StandardizedMolSearch;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.SuperatomSgroup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Contracts matches of the listed group definitions into superatom Sgroups. Atoms already in any
 * Sgroup, or claimed by an earlier hit, are never matched again.
 */
public class GroupExtractor {

	GroupList groupList = new GroupList();

	public GroupExtractor(GroupList anList) {
		groupList.addAll(anList);
		Collections.sort(groupList);
	}

	/**
	 * Definitions are tried in list order, and accepted hits grow usedAtoms, so an earlier
	 * definition wins over a later one for overlapping atoms.
	 */
	public void createGroups(Molecule aMolecule) {

		int[] usedAtoms = {};
		Sgroup[] presentSgroups = aMolecule.getSgroupArray();

		// The molecule is switched back to contracted only after all new groups have been built
		// and given their state.
		aMolecule.setGUIContracted(false);

		// atoms already belonging to an Sgroup are excluded from the search
		for (int i = 0; i < presentSgroups.length; i++) {
			int[] temp = new int[presentSgroups[i].getAtomCount()];
			for (int j = 0; j < temp.length; j++) {
				temp[j] = aMolecule.indexOf(presentSgroups[i].getAtom(j));
			}
			// An atom shared by several Sgroups appears here more than once. The array only serves
			// as the exclusion set for setTarget.
			usedAtoms = concat(usedAtoms, temp);
		}
		List<SuperatomSgroup> createdGroups = new ArrayList<>();
		
		for (GroupDefinition groupDef : groupList) {

			
			// Each definition gets a new search, built on the usedAtoms left by the definitions
			// before it.
			StandardizedMolSearch search = new StandardizedMolSearch();
			MolSearchOptions mso = new MolSearchOptions(2);
			mso.setOrderSensitiveSearch(false);

			search.setTarget(aMolecule, usedAtoms);
			search.setSearchOptions(mso);
			search.setQuery(groupDef.getGroup());

			try {
				int[] hit;
				SuperatomSgroup primarySgroup = null;
				while ((hit = search.findNext()) != null) {
					
					// A rejected hit leaves usedAtoms unchanged, so its atoms stay available to
					// later hits and definitions.
					if(!isValidHit(groupDef, hit, aMolecule)) {
						continue;
					}
					
					primarySgroup = new SuperatomSgroup(aMolecule);
					createdGroups.add(primarySgroup);
					primarySgroup.setSubscript(groupDef.getAbbreviation());

					// Position i of hit belongs to query atom i, and the value is the matched
					// target atom index.
					for (int i = 0; i < hit.length; i++) {
						aMolecule.setSgroupParent(aMolecule.getAtom(hit[i]), primarySgroup, true);
					}

					usedAtoms = concat(usedAtoms, hit);
					// The exclusion set is refreshed after each accepted hit, so later hits cannot
					// reuse its atoms.
					search.setTarget(aMolecule, usedAtoms);
				}

			} catch (SearchException e) {
				e.printStackTrace();
			}
		}
		
		// Only groups created in this call get this state. Pre-existing Sgroups are left as they
		// were.
		for(SuperatomSgroup sg: createdGroups) {
			sg.setXState(2);
		}

		aMolecule.setGUIContracted(true);
	}

	/**
	 * Validates a substituent group candidate. It requires that
	 * -the bond count of the connection atoms does not exceed the bond count
	 * in the group plus its attachment count and
	 * -all bonds of the connection atoms leading out of the hit are single bonds.
	 *  
	 * @param groupPattern
	 * @param hit
	 * @param molecule
	 * @return true if the hit can be contracted to the group
	 */
	private boolean isValidHit(GroupDefinition groupPattern, int[] hit, Molecule molecule) {

		// Connection atoms are query atom indices. hit[index] maps one to its target atom.
		for (Integer index : groupPattern.getConnectionAtoms()) {

			final MolAtom hitAtom = molecule.getAtom(hit[index]);
			final MolAtom groupAtom = groupPattern.getGroup().getAtom(index);

			// For example, a connection atom with 1 bond in the group and an attach count of 1 may
			// have at most 2 bonds in the target. A third bond rejects the hit.
			if (hitAtom.getBondCount() > groupAtom.getBondCount() + groupPattern.getAttachCount(index)) {
				return false;
			}
			
			List<MolBond> newBonds = getNewBonds(hit, index, molecule, groupPattern.getGroup());
			if(newBonds != null && !isAllSimple(newBonds)) {
				return false;
			}
			
		}
		return true;
	}
	
	/**
	 * Bonds of type 1 or lower pass. An empty list counts as all simple.
	 */
	private boolean isAllSimple(List<MolBond> bonds) {
		for(MolBond bond: bonds) {
			if(bond.getType() > 1) 
				return false;
		}
		return true;
	}
	
	/**
	 * Returns the bonds of the atom identified by the index that lead to atoms outside the hit.
	 * 
	 * @param hit
	 * @param index
	 * 		index of an atom in hit list
	 * @param target
	 * @param queryGroup
	 * @return the bonds to atoms not in the hit
	 */
	private List<MolBond> getNewBonds(int[] hit, Integer index, Molecule target, Molecule queryGroup) {
		
		List<MolBond> result = new ArrayList<MolBond>();
		
		// index is a position in hit, which is the query atom index, not a target atom index.
		final MolAtom hitAtom = target.getAtom(hit[index]);
		
		for(int i = 0; i < hitAtom.getBondCount(); i++) {
			int ligand = target.indexOf(hitAtom.getLigand(i));
			
			//look for ligand in hit list
			boolean found = false;
			for (int j = 0; j < hit.length; j++) {
				if (hit[j] == ligand) {
					found = true;
				}
			}
			
			if(!found) {
				result.add(hitAtom.getBond(i));
			}
			
		}
		
		return result;
	}

	private static int[] concat(int[] fst, int[] snd) {
		int[] result = new int[fst.length + snd.length];
		System.arraycopy(fst, 0, result, 0, fst.length);
		System.arraycopy(snd, 0, result, fst.length, snd.length);
		return result;
	}

}
