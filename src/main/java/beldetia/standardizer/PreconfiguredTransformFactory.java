/*
 * Maps fixed action names to reaction pattern strings and builds a TransformAction from one of
 * them. Two static tables are filled once in the static initializer: one holds rewrite patterns
 * whose text after '>>' is a replacement structure, the other holds removal patterns with nothing
 * after '>>'. createTransform looks the name up in both tables and returns null when neither holds
 * it. Otherwise it hands TransformAction a new parameter map with the caller's id, the chosen
 * pattern and an exact flag that is "true" only when the name is in the removal table.
 */
package beldetia.standardizer;

import beldetia.standardizer.advancedactions.TransformAction;

import java.util.HashMap;
import java.util.Map;

/**
 *  A transform factory class to create preconfigured transform actions.
 * 
 */
class PreconfiguredTransformFactory {

    // transform actions:
    private final static String NITROSO_STRUCTURE =
            "[#6][NH2+:1][O;X1-:2]>>[#6][N:1]=[O:2] |(-7.95,.49,;-6.41,.49,;-5.64,1.83,;3.01,.26,;4.6,.26,;5.32,1.59,)|";
    /**
     * Map numbers pair atoms across '>>': N :1 gains a positive charge, O :2 loses its double bond
     * and becomes negative, and O :3 keeps its double bond. The coordinate block holds six x,y
     * triples with an empty z, three for the reactant atoms followed by three for the product
     * atoms.
     */
    private final static String NITRO_STRUCTURE =
            "[O:3]=[N:1]=[O:2]>>[#8-:2][N+:1]=[O:3] |(-5.89,.26,;-4.35,.26,;-2.81,.26,;5.5,.45,;4.17,-.33,;2.83,.45,)|";
    /**
     * The X4 qualifier restricts the match to a nitrogen with exactly four total connections, so
     * nitrogens with other neighbour counts are left alone.
     */
    private final static String TERTIARY_N_OXIDE_STRUCTURE =
            "[#6]-[#7;X4:1]=[O:2]>>[#6][N+:1][O-:2] |(-7.85,.58,;-6.31,.58,;-5.54,1.91,;2.04,.56,;3.58,.56,;4.35,1.9,)|";
    /**
     * Lowercase n matches only an aromatic nitrogen, so a non-aromatic N=O is not touched by this
     * rule.
     */
    private final static String AROMATIC_N_OXIDE_STRUCTURE =
            "[n:1]=[O:2]>>[N+:1][#8-:2] |(-6.74,.67,;-6.02,2,;4.15,.61,;4.92,1.95,)|";
    /**
     * The carbon carries no map number on either side; only N :1 and O :2 are paired across '>>'.
     */
    private final static String NITRONE_NITRONATE_STRUCTURE =
            "C=[N:1]=[O:2]>>[#8-:2][N+:1]=C |(-7,.74,;-5.41,.74,;-4.69,2.07,;4.41,1.99,;3.64,.65,;2.1,.65,)|";
    /**
     * Each side has two atoms, so the coordinate block has four triples in total.
     */
    private final static String IMINIUM_STRUCTURE =
            "[#6;X3+:1]-[#7;X3:2]>>[C:1]=[N+:2] |(-6.24,1.52,;-4.72,1.52,;3.73,1.63,;5.27,1.63,)|";
    /**
     * X2 on both atoms limits the match to a carbon and a nitrogen that each have exactly two
     * connections.
     */
    private final static String NITRILIUM_STRUCTURE =
            "[C;X2+:1]=[N;X2:2]>>[C:1]#[N+:2] |(-6.3,1.52,;-4.72,1.56,;2.34,1.67,;3.86,1.67,)|";
    private final static String DIAZONIUM_STRUCTURE =
            "[#6][N:1]=[N+:2]>>[#6][N+:1]#[N:2] |(-7.49,.75,;-5.95,.75,;-4.41,.75,;1.92,1.01,;3.46,1.01,;5,1.01,)|";
    /**
     * All three mapped atoms reappear on the right; the rule only moves the charges and changes
     * the bond orders between them.
     */
    private final static String DIAZO_STRUCTURE =
            "[#6;X3-:1][N;X2+:2]#[N;X1:3]>>[C:1]=[N+:2]=[#7-:3] |(-8.07,.81,;-6.53,.81,;-4.99,.81,;1.87,.75,;3.41,.75,;4.95,.75,)|";
    private final static String AZIDE_STRUCTURE =
            "[N;X2-:1][N;X2+:2]#[N;X1:3]>>[N:1]=[N+:2]=[#7-:3] |(-8.22,1.5,;-6.68,1.45,;-5.14,1.45,;3.35,1.62,;4.89,1.62,;6.43,1.62,)|";
    /**
     * The left side carries opposite charges on N :1 and C :2, and the right side carries no
     * charges, so the overall charge of the matched group is unchanged.
     */
    private final static String ISOCYANATE_STRUCTURE =
            "[N+:1][C-:2]=[O:3]>>[N:1]=[C:2]=[O:3] |(-8.86,1.68,;-7.32,1.63,;-5.78,1.63,;2.14,1.54,;3.68,1.54,;5.22,1.54,)|";
    /**
     * The two unmapped carbon neighbours of sulfur are repeated on the right so that they stay
     * attached. The block then has eight triples, four per side.
     */
    private final static String SULFON_STRUCTURE =
            "[#6][S;X3+:1]([#6])[#8-:2]>>[#6][S:1]([#6])=[O:2] |(-9.33,1.22,;-8.93,2.71,;-9.7,4.04,;-7.39,2.71,;-.28,4.16,;.49,2.83,;.09,1.34,;2.03,2.83,)|";
    private final static String SULFINE_STRUCTURE =
             "[#6]C([#6])=[S+:1][#8-:2]>>[#6]C([#6])=[S:1]=[O:2] |(-9.97,-2.12,;-9.2,-.78,;-9.97,.55,;-7.66,-.78,;-6.12,-.78,;1.9,.63,;2.67,-.71,;1.9,-2.04,;4.21,-.71,;5.75,-.71,)|";
    private final static String SULFONIUM_YLIDE_STRUCTURE =
            "[#6][S-:1]([#6])[C+:2]>>[#6][S:1]([#6])=[C:2] |(-7.86,.41,;-7.09,-.92,;-7.86,-2.25,;-5.55,-.92,;2.03,-2.05,;2.8,-.71,;2.03,.62,;4.34,-.71,)|";
    /**
     * This pattern and SULFOXONIUM_YLIDE_STRUCTURE differ only in the unmapped atom double-bonded
     * to sulfur: O here and C there.
     */
    private final static String SULFOXIDE_STRUCTURE =
            "[#6][S+:1]([#6])([#8-:2])=O>>[#6][S:1]([#6])(=[O:2])=O |(-8.93,4.25,;-8.93,2.71,;-8.93,1.17,;-7.39,2.71,;-10.47,2.71,;.49,4.37,;.49,2.83,;.49,1.29,;2.03,2.83,;-1.05,2.83,)|";
    private final static String SULFOXONIUM_YLIDE_STRUCTURE =
            "[#6][S+:1]([#6])([#8-:2])=C>>[#6][S:1]([#6])(=C)=[O:2] |(-8.93,4.25,;-8.93,2.71,;-8.93,1.17,;-7.39,2.71,;-10.47,2.71,;.49,4.37,;.49,2.83,;.49,1.29,;-1.05,2.83,;2.03,2.83,)|";
    /**
     * The O;X2 atoms match only oxygens with two connections, so a singly connected oxygen next to
     * phosphorus cannot stand in for them.
     */
    private final static String PHOSPHONIC_STRUCTURE =
            "[#6][P+:1]([O;X2])([O;X2])[#8-:2]>>[#6][P:1](O)(O)=[O:2] |(-10.47,2.71,;-8.93,2.71,;-8.93,4.25,;-8.93,1.17,;-7.39,2.71,;-1.05,2.83,;.49,2.83,;.49,4.37,;.49,1.29,;2.03,2.83,)|";
    private final static String PHOSPHONIUM_YLIDE_STRUCTURE =
            "[#6][P-:1]([#6])([#6])[C+:2]>>[#6][P:1]([#6])([#6])=[C:2] |(-10.17,1.96,;-8.63,1.96,;-8.63,3.5,;-8.63,.42,;-7.09,1.96,;-.86,1.95,;.68,1.95,;.68,3.49,;.68,.41,;2.22,1.95,)|";
    /**
     * SELENITE_STRUCTURE and SILICATE_STRUCTURE share the same coordinate block and differ only in
     * the central element.
     */
    private final static String SELENITE_STRUCTURE =
            "[O;X2][Se+:1]([O;X2])[#8-:2]>>O[Se:1](O)=[O:2] |(-12.69,3.77,;-11.92,2.44,;-12.69,1.11,;-10.38,2.44,;-4.2,3.46,;-3.43,2.12,;-4.2,.79,;-1.89,2.12,)|";
    private final static String SILICATE_STRUCTURE =
            "[O;X2][Si+:1]([O;X2])[#8-:2]>>O[Si:1](O)=[O:2] |(-12.69,3.77,;-11.92,2.44,;-12.69,1.11,;-10.38,2.44,;-4.2,3.46,;-3.43,2.12,;-4.2,.79,;-1.89,2.12,)|";

    // Remove actions:
    private final static String REMOVE_HEPTANE = "[#6:1][C:2][C:3][C:4][C:5][C:6][#6:7]>> |(-26.07,4.01,;-24.74,4.78,;-23.4,4.01,;-22.07,4.78,;-20.74,4.01,;-19.4,4.78,;-18.07,4.01,)|";
    /**
     * Nothing follows '>>', so the matched atoms have no counterpart in the product. The six
     * coordinate triples cover the reactant atoms only.
     */
    private final static String REMOVE_TBUTANOL = "[H:6][O:5][C:2]([#6:1])([#6:3])[#6:4]>> |(-21.89,4.39,;-22.66,5.72,;-24.2,5.72,;-25.74,5.72,;-24.2,7.26,;-24.2,4.18,)|";
    private final static String REMOVE_2BUTANONE = "[#6:1][C:2][C:3]([#6:4])=[O:5]>> |(-25.3,8.36,;-23.97,9.13,;-22.63,8.36,;-21.3,9.13,;-22.63,6.82,)|";
    private final static String REMOVE_CYCLOHEXANE = "[C:1]1[C:2][C:3][C:4][C:5][C:6]1>> |(-16.23,5.12,;-17.56,4.35,;-17.56,2.8,;-16.23,2.03,;-14.89,2.8,;-14.89,4.35,)|";
    private final static String REMOVE_CYCLOHEPTANE = "[C:1]1[C:2][C:3][C:4][C:5][C:6][C:7]1>> |(-7.03,5.84,;-6.68,4.34,;-7.64,3.13,;-9.18,3.13,;-10.15,4.34,;-9.8,5.84,;-8.41,6.5,)|";
    private final static String REMOVE_12DICHLOROETHANE = "[Cl:3][C:2][C:1][Cl:4]>> |(-17.9,6.16,;-19.24,6.93,;-20.57,6.16,;-21.9,6.93,)|";
    /**
     * Seven atoms are matched, and the seven triples after '>>' belong to the left side alone.
     */
    private final static String REMOVE_DIISOPROPYLETHER = "[#6:1][C:2]([#6:4])[O:3][C:5]([#6:6])[#6:7]>> |(-31.41,4.34,;-30.07,5.11,;-30.07,6.65,;-28.74,4.34,;-27.4,5.11,;-26.07,4.34,;-27.4,6.65,)|";
    private final static String REMOVE_12DIMETHOXYETHANE = "[#6:4][O:3][C:2][C:1][O:5][#6:6]>> |(-20.58,8.25,;-21.92,7.48,;-23.25,8.25,;-24.58,7.48,;-25.92,8.25,;-27.25,7.48,)|";
    private final static String REMOVE_NNDIMETHYLACETAMIDE = "[#6:1][N:2]([#6:3])[C:4]([#6:5])=[O:6]>> |(3.93,1.05,;2.59,.28,;2.59,-1.26,;1.26,1.05,;-.08,.28,;1.26,2.59,)|";
    private final static String REMOVE_14DIOXANE = "[C:2]1[C:3][O:4][C:5][C:6][O:1]1>> |(-20.91,5.67,;-20.91,4.12,;-19.58,3.35,;-18.25,4.12,;-18.25,5.67,;-19.58,6.44,)|";
    private final static String REMOVE_1METHYL2PYRROLIDINONE = "[#6:1][N:2]1[C:3][C:4][C:5][C:6]1=[O:7]>> |(3.77,1.65,;2.31,1.17,;1.83,-.29,;.29,-.29,;-.19,1.17,;1.06,2.08,;1.06,3.62,)|";
    /**
     * Like the other removal strings, the pattern text is kept separate from its coordinate block
     * by a space and a '|'.
     */
    private final static String REMOVE_TBUTYLMETHYLETHER = "[#6:1][O:2][C:3]([#6:4])([#6:5])[#6:6]>> |(.21,-2.31,;1.54,-1.54,;1.54,,;1.54,1.54,;3.08,-0,;)|";

    private final static String REMOVE_PYRIDINE = "[C:1]1=[C:6][C:5]=[N:4][C:3]=[C:2]1>> |c:0,2,4,(-20.84,6.16,;-19.51,5.39,;-19.51,3.85,;-20.84,3.08,;-22.18,3.85,;-22.18,5.39,)|";
    private final static String REMOVE_XYLENE = "[#6]C1=C([#6])C=CC=C1>> |c:1,4,6,(-1.33,2.31,;,1.54,;1.33,2.31,;1.33,3.85,;2.67,1.54,;2.67,,;1.33,-.77,;)|";
    /**
     * The smallest removal pattern: three atoms and three coordinate triples.
     */
    private final static String REMOVE_WATER = "[H:1][O:2][H:3]>> |(-23.76,6.6,;-22.43,5.83,;-21.09,6.6,)|";
    private final static String REMOVE_METHANOL = "[H:3][O:2][#6:1]>> |(-20.95,2.57,;-21.72,3.91,;-23.26,3.91,)|";
    private final static String REMOVE_ETHANOL = "[H:3][O:2][C:1][#6:4]>> |(-20.95,2.57,;-21.72,3.91,;-23.26,3.91,;-24.03,5.24,)|";
    private final static String REMOVE_PROPANOL = "[H:3][O:2][C:1][C:4][#6:5]>> |(-20.95,2.57,;-21.72,3.91,;-23.26,3.91,;-24.03,5.24,;-25.57,5.24,)|";
    private final static String REMOVE_ISOPROPANOL = "[H:3][O:2][C:1]([#6:4])[#6:5]>> |(-20.95,2.57,;-21.72,3.91,;-23.26,3.91,;-24.03,5.24,;-24.03,2.57,)|";
    private final static String REMOVE_BUTANOL = "[H:6][O:5][C:4][C:3][C:2][#6:1]>> |(-21.62,5.18,;-22.95,5.95,;-24.28,5.18,;-25.62,5.95,;-26.95,5.18,;-28.28,5.95,)|";
    private final static String REMOVE_ACETIC_ACID = "[H:4][O:3][C:2]([#6:1])=[O:5]>> |(-21.62,5.18,;-22.95,5.95,;-24.28,5.18,;-25.62,5.95,;-24.28,3.64,)|";
    private final static String REMOVE_FORMIC_ACID = "[H:3][O:2][C:1]=[O:4]>> |(-21.62,5.18,;-22.95,5.95,;-24.28,5.18,;-24.28,3.64,)|";
    private final static String REMOVE_PENTANE = "[#6:4][C:3][C:2][C:1][#6:5]>> |(-21.62,5.18,;-22.95,5.95,;-24.28,5.18,;-25.62,5.95,;-26.95,5.18,)|";
    private final static String REMOVE_HEXANE = "[#6:4][C:3][C:2][C:1][C:5][#6:6]>> |(-21.62,5.18,;-22.95,5.95,;-24.28,5.18,;-25.62,5.95,;-26.95,5.18,;-28.28,5.95,)|";
    /**
     * Ring closure digit 1 opens on [C:1] and closes on [C:2], joining the six ring atoms.
     */
    private final static String REMOVE_BENZENE = "[C:1]1=[C:6][C:5]=[C:4][C:3]=[C:2]1>> |(-23.92,7.26,;-22.59,6.49,;-22.59,4.95,;-23.92,4.18,;-25.26,4.95,;-25.26,6.49,)|";
    private final static String REMOVE_TOLUENE = "[#6:7][C:1]1=[C:6][C:5]=[C:4][C:3]=[C:2]1>> |(-23.65,8.47,;-23.65,6.93,;-22.32,6.16,;-22.32,4.62,;-23.65,3.85,;-24.98,4.62,;-24.98,6.16,)|";
    private final static String REMOVE_DIETHYL_ETHER = "[#6:4][C:3][O:2][C:1][#6:5]>> |(-21.62,5.18,;-22.95,5.95,;-24.28,5.18,;-25.62,5.95,;-26.95,5.18,)|";
    private final static String REMOVE_CHLOROFORM = "[Cl:2][C:1]([Cl:3])[Cl:4]>> |(-21.62,5.18,;-22.95,5.95,;-22.95,7.49,;-24.28,5.18,)|";
    private final static String REMOVE_ETHYL_ACETATE = "[#6:4][C:3][O:2][C:1]([#6:5])=[O:6]>> |(-21.62,5.18,;-22.95,5.95,;-24.28,5.18,;-25.62,5.95,;-26.95,5.18,;-25.62,7.49,)|";
    private final static String REMOVE_DICHOLORMETHANE = "[Cl:1][C:3][Cl:2]>> |(-24.28,5.18,;-22.95,5.95,;-21.62,5.18,)|";
    private final static String REMOVE_ACETONE = "[#6:1][C:2]([#6:3])=[O:4]>> |(-24.28,5.18,;-22.95,5.95,;-21.62,5.18,;-22.95,7.49,)|";
    private final static String REMOVE_ACETONITRILE = "[#6:3][C:1]#[N:2]>> |(-24.42,5.72,;-22.88,5.72,;-21.34,5.72,)|";
    private final static String REMOVE_DIMETHYL_FORMAMIDE = "[#6:4][N:3]([#6:5])[C:2]=[O:1]>> |(-21.62,5.18,;-22.95,5.95,;-22.95,7.49,;-24.28,5.18,;-25.62,5.95,)|";
    private final static String REMOVE_DIMETHYL_SULFOXIDE = "[#6:1][S:2]([#6:3])=[O:4]>> |(-24.28,5.18,;-22.95,5.95,;-21.62,5.18,;-22.95,7.49,)|";
    private final static String REMOVE_TETRAHYDROFURANE = "[C:3]1[C:4][C:5][O:1][C:2]1>> |(-23.82,4.55,;-22.27,4.55,;-21.8,6.01,;-23.05,6.92,;-24.29,6.01,)|";
    /**
     * Same pattern text before '>>' as REMOVE_14DIOXANE; only the coordinates differ, so
     * "Remove14Dioxane" and "RemoveDioxane" yield actions matching the same ring.
     */
    private final static String REMOVE_DIOXANE = "[C:2]1[C:3][O:4][C:5][C:6][O:1]1>> |(-23.99,6.33,;-23.99,4.78,;-22.66,4.01,;-21.33,4.78,;-21.33,6.33,;-22.66,7.1,)|";


    /**
     * Action name to rewrite pattern; every key begins with "Transform". Read by createTransform
     * after the static initializer fills it.
     */
    private final static Map<String, String> transformMap = new HashMap<String, String>();
    /**
     * Action name to removal pattern; every key begins with "Remove". Membership here also decides
     * the exact flag in createTransform.
     */
    private final static Map<String, String> removeMap = new HashMap<String, String>();

    static {
        // Runs once when the class is loaded, so both tables are complete before any
        // createTransform call can read them. Keys are compared with String.equals, so case
        // matters: "transformnitro" finds nothing.
        transformMap.put("TransformNitroso", NITROSO_STRUCTURE);
        transformMap.put("TransformNitro", NITRO_STRUCTURE);
        transformMap.put("TransformTertiaryNOxide", TERTIARY_N_OXIDE_STRUCTURE);
        transformMap.put("TransformAromaticNOxide", AROMATIC_N_OXIDE_STRUCTURE);
        transformMap.put("TransformNitroneNitronate", NITRONE_NITRONATE_STRUCTURE);
        transformMap.put("TransformIminium", IMINIUM_STRUCTURE);
        transformMap.put("TransformNitrilium", NITRILIUM_STRUCTURE);
        transformMap.put("TransformDiazonium", DIAZONIUM_STRUCTURE);
        transformMap.put("TransformDiazo", DIAZO_STRUCTURE);
        transformMap.put("TransformAzide", AZIDE_STRUCTURE);
        transformMap.put("TransformIsocyanate", ISOCYANATE_STRUCTURE);
        transformMap.put("TransformSulfon", SULFON_STRUCTURE);
        transformMap.put("TransformSulfine", SULFINE_STRUCTURE);
        transformMap.put("TransformSulfoniumYlide", SULFONIUM_YLIDE_STRUCTURE);
        transformMap.put("TransformSulfoxide", SULFOXIDE_STRUCTURE);
        transformMap.put("TransformSulfoxoniumYlide", SULFOXONIUM_YLIDE_STRUCTURE);
        transformMap.put("TransformPhosphonic", PHOSPHONIC_STRUCTURE);
        transformMap.put("TransformPhosphoniumYlide", PHOSPHONIUM_YLIDE_STRUCTURE);
        transformMap.put("TransformSelenite", SELENITE_STRUCTURE);
        transformMap.put("TransformSilicate", SILICATE_STRUCTURE);

        // No key appears in both tables, so a name selects exactly one table or none.
        removeMap.put("RemoveHeptane", REMOVE_HEPTANE);

        removeMap.put("RemovetButanol", REMOVE_TBUTANOL);
        removeMap.put("Remove2Butanone", REMOVE_2BUTANONE);

        removeMap.put("RemoveCyclohexane", REMOVE_CYCLOHEXANE);
        removeMap.put("RemoveCycloheptane", REMOVE_CYCLOHEPTANE);

        removeMap.put("Remove12Dichloroethane", REMOVE_12DICHLOROETHANE);
        removeMap.put("RemoveDiisopropylEther", REMOVE_DIISOPROPYLETHER);
        removeMap.put("Remove12Dimethoxyethane", REMOVE_12DIMETHOXYETHANE);
        removeMap.put("RemoveNNDimethylacetamide", REMOVE_NNDIMETHYLACETAMIDE);

        removeMap.put("Remove14Dioxane", REMOVE_14DIOXANE);
        removeMap.put("Remove1Methyl2pyrrolidinone", REMOVE_1METHYL2PYRROLIDINONE);
        removeMap.put("RemovetButylMethylEther", REMOVE_TBUTYLMETHYLETHER);

        removeMap.put("RemovePyridine", REMOVE_PYRIDINE);
        removeMap.put("RemoveXylene", REMOVE_XYLENE);
        removeMap.put("RemoveWater", REMOVE_WATER);
        removeMap.put("RemoveMethanol", REMOVE_METHANOL);
        removeMap.put("RemoveEthanol", REMOVE_ETHANOL);
        removeMap.put("RemovePropanol", REMOVE_PROPANOL);
        removeMap.put("RemoveIsopropanol", REMOVE_ISOPROPANOL);
        removeMap.put("RemoveButanol", REMOVE_BUTANOL);
        removeMap.put("RemoveAceticAcid", REMOVE_ACETIC_ACID);
        removeMap.put("RemoveFormicAcid", REMOVE_FORMIC_ACID);
        removeMap.put("RemovePentane", REMOVE_PENTANE);
        removeMap.put("RemoveHexane", REMOVE_HEXANE);
        removeMap.put("RemoveBenzene", REMOVE_BENZENE);
        removeMap.put("RemoveToluene", REMOVE_TOLUENE);
        removeMap.put("RemoveDiethylEther", REMOVE_DIETHYL_ETHER);
        removeMap.put("RemoveChloroform", REMOVE_CHLOROFORM);
        removeMap.put("RemoveEthylAcetate", REMOVE_ETHYL_ACETATE);
        removeMap.put("RemoveDicholormethane", REMOVE_DICHOLORMETHANE);
        removeMap.put("RemoveAcetone", REMOVE_ACETONE);
        removeMap.put("RemoveAcetonitrile", REMOVE_ACETONITRILE);
        removeMap.put("RemoveDimethylFormamide", REMOVE_DIMETHYL_FORMAMIDE);
        removeMap.put("RemoveDimethylSulfoxide", REMOVE_DIMETHYL_SULFOXIDE);
        removeMap.put("RemoveTetrahydrofurane", REMOVE_TETRAHYDROFURANE);
        removeMap.put("RemoveDioxane", REMOVE_DIOXANE);
    }

    /**
     * Creates preconfigured transform action with the specified action id
     * and action name.
     * 
     * @param actionName a transform action name as defined by the standardizer engine
     * @param actionId the label id
     * @return a preconfigured transform action, or null if the action name is unknown
     */
    public static TransformAction createTransform(final String actionName, final String actionId) {
        // HashMap accepts a null key, so a null actionName gives false here and in the next check,
        // and the method returns null.
        boolean isTransform = transformMap.containsKey(actionName);
        boolean isRemove = removeMap.containsKey(actionName);
        // An unknown name yields null rather than an exception, so callers must check the result.
        if (!isTransform && !isRemove) {
            return null;
        }
        // A fresh map on every call, so two actions never share one parameter map.
        Map<String, String> params = new HashMap<String, String>();
        // The id is stored as given; a null actionId is accepted by HashMap and passed on.
        params.put("id", actionId);
        // If a name were in both tables, the rewrite pattern would win, while the next line would
        // still set exact to "true".
        String pattern = (isTransform) ? transformMap.get(actionName) : removeMap.get(actionName);
        params.put("structure", pattern);
        // The flag is stored as text. For example, "RemoveWater" with id "7" gives {id=7,
        // structure=REMOVE_WATER, exact=true}, and "TransformNitro" gives exact=false.
        params.put("exact", (isRemove) ? "true" : "false");
        // The only way a non-null result is produced; all three keys are set before the map is
        // handed over.
        return new TransformAction(params);

    }
}
