/*
 * Stand-in for the maker's R-group molecule class, which can't be had: a root structure and the
 * member structures of each R-group. As a Molecule, it is its root.
 */
package beldetia.struc;

import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.io.RGroupQueryReader;
import org.openscience.cdk.io.RGroupQueryWriter;
import org.openscience.cdk.isomorphism.matchers.IRGroup;
import org.openscience.cdk.isomorphism.matchers.IRGroupList;
import org.openscience.cdk.isomorphism.matchers.RGroup;
import org.openscience.cdk.isomorphism.matchers.RGroupList;
import org.openscience.cdk.isomorphism.matchers.RGroupQuery;
import org.openscience.cdk.silent.SilentChemObjectBuilder;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RgMolecule extends Molecule {

    private final Molecule root;
    private final List<Integer> rgroupIds = new ArrayList<>();
    private final List<List<Molecule>> members = new ArrayList<>();
    /** The CDK query read from an RGfile (its containers are the root's and members'), or null. */
    private RGroupQuery query;

    public RgMolecule(Molecule root) {
        super(root.getContainer());
        this.root = root;
    }

    public Molecule getRoot() {
        return root;
    }

    /** Adds a member to the R-group of that number (R1 is 1), creating the group if needed. */
    public void addRgroupMember(int rgroupId, Molecule member) {
        int i = rgroupIds.indexOf(rgroupId);
        if (i < 0) {
            rgroupIds.add(rgroupId);
            members.add(new ArrayList<>());
            i = rgroupIds.size() - 1;
        }
        members.get(i).add(member);
        query = null;
    }

    /** An R-group molecule of the CDK query's root and members (not copied). */
    public static RgMolecule fromRGroupQuery(RGroupQuery query) {
        RgMolecule rg = new RgMolecule(new Molecule(query.getRootStructure()));
        for (Map.Entry<Integer, IRGroupList> e : query.getRGroupDefinitions().entrySet()) {
            for (IRGroup group : e.getValue().getRGroups()) {
                rg.addRgroupMember(e.getKey(), new Molecule(group.getGroup()));
            }
        }
        rg.query = query;
        return rg;
    }

    /** The CDK query of the root and members: the one read, else one made of them. */
    public RGroupQuery toRGroupQuery() {
        if (query == null) {
            query = new RGroupQuery(SilentChemObjectBuilder.getInstance());
            query.setRootStructure(ac);
            query.setRootAttachmentPoints(new HashMap<>());
            Map<Integer, IRGroupList> definitions = new HashMap<>();
            for (int i = 0; i < getRgroupCount(); i++) {
                RGroupList list = new RGroupList(getRgroupId(i));
                List<IRGroup> groups = new ArrayList<>();
                for (Molecule member : members.get(i)) {
                    RGroup group = new RGroup();
                    group.setGroup(member.getContainer());
                    groups.add(group);
                }
                list.setRGroups(groups);
                definitions.put(getRgroupId(i), list);
            }
            query.setRGroupDefinitions(definitions);
        }
        return query;
    }

    /** A deep copy, made by writing and reading back an RGfile; the root's properties are kept. */
    @Override
    public RgMolecule cloneMolecule() {
        try {
            StringWriter text = new StringWriter();
            RGroupQueryWriter writer = new RGroupQueryWriter(text);
            writer.write(toRGroupQuery());
            writer.close();
            RGroupQueryReader reader = new RGroupQueryReader(new StringReader(text.toString()));
            RgMolecule copy = fromRGroupQuery(reader.read(new RGroupQuery(SilentChemObjectBuilder.getInstance())));
            reader.close();
            copy.ac.setProperties(ac.getProperties());
            return copy;
        } catch (CDKException | IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public int getRgroupCount() {
        return rgroupIds.size();
    }

    /** The number of the i-th R-group (R1 is 1). */
    public int getRgroupId(int i) {
        return rgroupIds.get(i);
    }

    public int getRgroupMemberCount(int i) {
        return members.get(i).size();
    }

    public Molecule getRgroupMember(int i, int j) {
        return members.get(i).get(j);
    }
}
