/*
 * Standardizes chemical reactions and assigns atom map numbers, both as a reusable class and as a
 * command-line tool. main turns the options into a mapping style, a rule for unmapped components,
 * an optional Standardizer and an output format, then configures one ReactionMapper. It reads
 * every molecule from every importer, converts it to a reaction, passes it through map and writes
 * it to a single exporter. Inside map, standardization runs first. A reaction with no map numbers
 * at all then goes to completeMapper, while a mapped one has its unmapped components transformed
 * and is re-mapped by autoMapper only for style 1 or 2.
 */
package beldetia.reaction.tester;

import beldetia.formats.MolExporter;
import beldetia.formats.MolImporter;
import beldetia.jchem.version.VersionInfo;
import beldetia.reaction.ReactionException;
import beldetia.reaction.ReactionUtil;
import beldetia.sss.search.MoleculePropertiesUtil;
import beldetia.sss.search.SearchException;
import beldetia.standardizer.Standardizer;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;
import beldetia.util.CLQ;
import beldetia.util.ConfigTools;

import com.beldetia.mapper.AutoMapper;
import com.beldetia.mapper.Mapper;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;

/**
 * One instance holds the settings for a whole run, and main reuses it for every reaction read, so
 * all reactions get the same treatment.
 */
public class ReactionMapper {

    /**
     * main turns -u leave/remove/agent into these values. transformUnmappedStructures returns
     * early only for LEAVE and re-adds components only for AGENT, so any other value acts as
     * remove.
     */
    public static final int UNMAPPED_LEAVE = 0;
    public static final int UNMAPPED_REMOVE = 1;
    public static final int UNMAPPED_AGENT = 2;
    
    private static final String lineSep = System.getProperty("line.separator");
    private static final String helptext = "Reactor " + VersionInfo.JCHEM_VERSION + ", (C) 1999-2013 Acme Labs." + lineSep    
        + "Reaction mapper." + lineSep
        + "Usage:" + lineSep
        + "  automap [options] [input file(s)/string(s)]" + lineSep
        + lineSep
        + "Options: " + lineSep
        + "  -h, --help                           this help message" + lineSep
        + "  -a, --mapping-style <style>          reaction mapping style:" + lineSep
        + "                                       changing for Acme Labs style" + lineSep
        + "                                          (map all changing atoms)" + lineSep
        + "                                       matching for Daylight style" + lineSep
        + "                                          (map all matching atoms)" + lineSep
        + "                                       partial for partial mapping" + lineSep
        + "                                          (map at least stereo and query atoms)" + lineSep
        + "                                       (default: changing)" + lineSep
        + "  -u, --unmapped <leave|remove|agent>  transform unmapped components" + lineSep
        + "                                       (only if input reaction mol is mapped):" + lineSep
        + "                                       leave: leave and map" + lineSep
        + "                                              (see --mapping-style)" + lineSep
        + "                                       remove: remove of unmapped components" + lineSep
        + "                                       agent: set unmapped components as agents" + lineSep    
        + "                                       (default: leave)" + lineSep
        + "  -S, --standardize < file/string>      standardize input reactions" + lineSep
        + "                                       reaction according to configuration" + lineSep                                                                              
        + "  -f, --format <format>                output file format (default: smiles)" + lineSep
        + "  -o, --output <filepath>              output file (default: standard output)" + lineSep
        + lineSep
        + "Examples:" + lineSep
        + "  automap -a partial reactions.smiles" + lineSep
        + "  automap -a matching -u agent -f rdf reactions.rdf" + lineSep;
    
    // mapping style: 0 = changing, 1 = matching, 2 = partial (complete mapper)
    private int mappingStyle = 0;
    /**
     * Read only when the reaction already carries map numbers; a fully unmapped reaction skips the
     * transform step.
     */
    private int unmappedTransformType = UNMAPPED_LEAVE;
    /**
     * When null, map skips standardization entirely.
     */
    private Standardizer standardizer = null;
    /**
     * Stays null until setMappingStyle is called with a nonzero style.
     */
    private AutoMapper autoMapper = null;
    /**
     * Built once with no style set and used for every reaction that has no map numbers, whatever
     * mappingStyle holds.
     */
    private AutoMapper completeMapper = new AutoMapper();
    
    /**
     * Style 0 leaves autoMapper unset, and map() calls autoMapper only when mappingStyle is not 0, so
     * these two must stay in step. Any other value creates an AutoMapper whose style is set only
     * for 1 or 2. Calling with 0 after a nonzero style keeps the old mapper, but it is no longer
     * used.
     */
    public void setMappingStyle(int style) {
        mappingStyle = style;
        if (style != 0) {
            autoMapper = new AutoMapper();
            if (style == 1) {
                autoMapper.setMappingStyle(Mapper.MappingStyle.MATCHING);
            }  else if (style == 2) {
                autoMapper.setMappingStyle(Mapper.MappingStyle.COMPLETE);
            }
        } 
    }   
    
    public void setUnmappedTransformType(int type) {
        unmappedTransformType = type;
    }
    
    public void setStandardizer(Standardizer standardizer) {
        this.standardizer = standardizer;
    }
        
    /**
     * Works on rxn in place. Standardization comes first so that the mapped check and the
     * component transforms see the standardized structures.
     */
    public void map(RxnMolecule rxn) throws ReactionException {
        if (standardizer != null) {
            try {
                standardizer.standardize(rxn);
            } catch (SearchException e) {
                // Wrapping the SearchException means callers only have to handle ReactionException
                // from this method.
                throw new ReactionException("Error during standardization.", e);
            }
        }   
        // For example, a partly mapped reaction under style 0 only has its unmapped components
        // removed or moved, and its existing map numbers are kept.
        if (ReactionUtil.isUnmapped(rxn)) {
            completeMapper.map(rxn);
        } else {
            // Only reactants and products are checked, so components that are already agents, or
            // were just moved there, are never removed.
            transformUnmappedStructures(rxn, RxnMolecule.REACTANTS);
            transformUnmappedStructures(rxn, RxnMolecule.PRODUCTS);
            if (mappingStyle != 0) {
                autoMapper.map(rxn);
            }
        }
    }
    
    private void transformUnmappedStructures(RxnMolecule rxn, int type) {
        if (unmappedTransformType == UNMAPPED_LEAVE) {
            return;
        }
        // Walking backwards keeps removeComponent from shifting components not yet visited. With
        // three reactants, removing index 2 leaves indexes 0 and 1 where they were.
        for (int i = rxn.getComponentCount(type) - 1; i >= 0; i--) {
            Molecule structure = rxn.getComponent(type, i);
            if (ReactionUtil.isUnmapped(structure)) {                
                rxn.removeComponent(type, i);
                if (unmappedTransformType == UNMAPPED_AGENT) {
                    // The same structure object is moved, so each moved component raises the agent
                    // count by one, which main uses to decide on cleaning.
                    rxn.addComponent(structure, RxnMolecule.AGENTS);
                }   
            }
        }
    }
    
    public static void main(String[] args) throws Exception {
        
        CLQ clq = new CLQ(args, null);
        // With no arguments or with -h, the help text is printed before any output or input is
        // opened.
        if (args.length == 0 || clq.lookup("-h", "--help", "", 1, false, false) != null) {
            System.out.println(helptext);
            return;
        }
        
        CLQ.Parameter pMappingStyle = clq.lookup("-a", "--mapping-style", "", 2, false, false);
        String sMappingStyle = pMappingStyle != null ? pMappingStyle.getString() : null;
        // Style stays 0 when -a is absent. An unrecognized value prints a message and returns
        // without writing anything.
        int mappingStyle = 0;
        if (sMappingStyle != null) {
            if (sMappingStyle.equalsIgnoreCase("changing")) {
                mappingStyle = 0;
            }
            else if (sMappingStyle.equalsIgnoreCase("matching")) {
                mappingStyle = 1;
            }
            else if (sMappingStyle.equalsIgnoreCase("partial")) {
                mappingStyle = 2;
            }
            else {
                System.out.println("Invalid mapping style: " + sMappingStyle + 
                        " - should be 'changing', 'matching' or 'partial'.");
                return;
            }
        }
        
        CLQ.Parameter pUnmapped = clq.lookup("-u", "--unmapped", "", 2, false, false);
        String sUnmapped = pUnmapped != null ? pUnmapped.getString() : null;
        int transform = UNMAPPED_LEAVE;
        if (sUnmapped != null) {
            if (sUnmapped.equalsIgnoreCase("leave")) {
                transform = UNMAPPED_LEAVE;
            }
            else if (sUnmapped.equalsIgnoreCase("remove")) {
                transform = UNMAPPED_REMOVE;
            }
            else if (sUnmapped.equalsIgnoreCase("agent")) {
                transform = UNMAPPED_AGENT;
            }
            else {
                System.out.println("Invalid unmapped transform value: " + sUnmapped + 
                        " - should be 'leave', 'remove' or 'agent'.");
                return;

            }
        }
        
        CLQ.Parameter pStandardize = clq.lookup("-S", "--standardize", "", 2, false, false);
        String stconfig = pStandardize == null ? null : pStandardize.getString();
        Standardizer standardizer = null;
        if (stconfig != null) {
            // The -S value is read as a configuration file path if such a file exists; otherwise
            // the text itself is passed as the configuration.
            File file = new File(stconfig);
            if (file.exists()) {
                standardizer = new Standardizer(file);
            } else {                
                standardizer = new Standardizer(stconfig);
            }
        }
        
        CLQ.Parameter pFormat = clq.lookup("-f", "--format", "", 2, false, false);
        String format = pFormat == null ? "smiles" : pFormat.getString();  
        // cleanNeeded is true when the format check reports false. Then the standardizer gets a
        // final clean step, and newly added agents trigger a clean in the loop below.
        boolean cleanNeeded = !MoleculePropertiesUtil.isDaylightFormat(format);
        if (cleanNeeded && standardizer != null) {
            standardizer.setFinalClean();
        }
        
        ReactionMapper mapper = new ReactionMapper();
        mapper.setMappingStyle(mappingStyle);
        mapper.setUnmappedTransformType(transform);
        mapper.setStandardizer(standardizer);
        
        CLQ.Parameter pOutput = clq.lookup("-o", "--output", "", 2, false, false);
        // Output is buffered in both cases, so it is only guaranteed to be flushed by the close
        // calls in the finally block.
        PrintStream out = pOutput == null ? new PrintStream(new BufferedOutputStream(System.out)) :
            new PrintStream(new BufferedOutputStream(new FileOutputStream(pOutput.getString())));
        
        // The importers are built by ConfigTools from the parsed arguments and read one after
        // another into the same exporter.
        MolImporter[] in = ConfigTools.getTargetMolImporters(clq);
        MolExporter exporter = new MolExporter(out, format);
        try { 
            Molecule mol = null; 
            for (int i = 0; i < in.length; i++) {
                // k is a 1-based count of molecules within the current importer and is reset for
                // each one. The third molecule of the second input is reported as file 2 molecule
                // 3.
                int k = 0;
                MolImporter importer = in[i];
                while ((mol = importer.read()) != null) { 
                    k++;
                    // A failure here is printed and that molecule is skipped, so one bad record
                    // does not stop the rest of the run.
                    try {
                        RxnMolecule rxn = RxnMolecule.getReaction(mol);
                        // A non-reaction molecule is turned into an exception so that it is
                        // reported through the same catch as mapping errors.
                        if (rxn == null) {
                            throw new ReactionException("Not a reaction molecule.");
                        }
                        // The count is taken before map so that agents added by the AGENT
                        // transform can be detected afterwards.
                        int agentCount = rxn.getAgentCount();
                        // Mapping and transform unmapped components
                        mapper.map(rxn);
                        // clean if new agents were added
                        if (cleanNeeded && agentCount < rxn.getAgentCount()) {
                            // The clean is applied to mol, the object that is written next, and
                            // not to rxn.
                            mol.clean(2, null);
                        }
                        exporter.write(mol);
                    } catch (Exception e) {
                        System.err.println("Error at file "+ (i + 1) + " molecule " + k + ": " + e);
                        e.printStackTrace();
                    }
                }
                importer.close();
            }
        } finally {
            // The exporter is closed before the stream it writes to.
            exporter.close();
            if (out != System.out) {
                out.close();
            }
            // the importers are closed here too, so one whose read failed is not left open
            for (MolImporter importer : in) {
                importer.close();
            }
        }
    }
   
}
