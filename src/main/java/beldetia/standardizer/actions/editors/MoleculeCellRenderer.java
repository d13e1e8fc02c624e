/*
 * render first fills the rectangle with the background, so a null molecule or an empty rectangle
 * still clears the cell. It then depicts either a reaction, rebuilt component by component into a
 * new Reaction, or a single structure; both go through drawable. drawable clones each container
 * and swaps in plain atoms and ordered bonds for query ones, using element to read an element
 * query into a plain atom. If depiction throws, the cell shows the molecule's CXSMARTS text, or
 * its toString when the export fails too.
 */
package beldetia.standardizer.actions.editors;

import beldetia.formats.MolExporter;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;

import org.openscience.cdk.AtomRef;
import org.openscience.cdk.BondRef;
import org.openscience.cdk.config.Elements;
import org.openscience.cdk.depict.DepictionGenerator;
import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IBond;
import org.openscience.cdk.interfaces.IReaction;
import org.openscience.cdk.isomorphism.matchers.Expr;
import org.openscience.cdk.isomorphism.matchers.QueryAtom;
import org.openscience.cdk.isomorphism.matchers.QueryBond;
import org.openscience.cdk.silent.Atom;
import org.openscience.cdk.silent.PseudoAtom;
import org.openscience.cdk.silent.Reaction;
import org.openscience.cdk.smarts.Smarts;
import org.openscience.cdk.tools.manipulator.AtomContainerManipulator;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

/**
 * Draws a structure or a reaction scheme into a rectangle with CDK's depiction. Query atoms and
 * bonds are drawn from a copy where they are plain atoms and bonds (an atom whose query is more
 * than an element and charge gets its SMARTS as a label); what CDK still can't draw is shown as
 * its CXSMARTS text.
 */
public class MoleculeCellRenderer {

    public void render(Graphics g, Molecule mol, Rectangle r, Color background) {
        g.setColor(background);
        g.fillRect(r.x, r.y, r.width, r.height);
        if (mol == null || r.width <= 0 || r.height <= 0) {
            return;
        }
        try {
            // The image is made at exactly the cell size, so it is drawn at the cell's origin
            // without scaling.
            DepictionGenerator gen = new DepictionGenerator().withSize(r.width, r.height)
                    .withBackgroundColor(background).withAtomColors().withAtomMapNumbers()
                    .withAromaticDisplay();
            BufferedImage img;
            if (mol instanceof RxnMolecule) {
                IReaction rxn = ((RxnMolecule) mol).toReaction();
                // A new reaction holds the drawable copies, so the containers of the RxnMolecule
                // are never changed.
                IReaction copy = new Reaction();
                for (IAtomContainer c : rxn.getReactants().atomContainers()) {
                    copy.addReactant(drawable(c));
                }
                for (IAtomContainer c : rxn.getProducts().atomContainers()) {
                    copy.addProduct(drawable(c));
                }
                for (IAtomContainer c : rxn.getAgents().atomContainers()) {
                    copy.addAgent(drawable(c));
                }
                img = gen.depict(copy).toImg();
            } else {
                img = gen.depict(drawable(mol.getContainer())).toImg();
            }
            g.drawImage(img, r.x, r.y, null);
        } catch (Exception e) {
            String text;
            try {
                text = MolExporter.exportToFormat(mol, "cxsmarts");
            } catch (Exception e2) {
                text = String.valueOf(mol);
            }
            Graphics clip = g.create(r.x, r.y, r.width, r.height);
            clip.setColor(Color.BLACK);
            // The baseline roughly centres the text: for a 40-pixel cell and an ascent of 12, y =
            // (40 + 12) / 2 = 26. Clip coordinates are relative to the cell, and text past its
            // edge is cut off.
            clip.drawString(text, 4, (r.height + clip.getFontMetrics().getAscent()) / 2);
            clip.dispose();
        }
    }

    /** A copy of the container that CDK can lay out and draw; the original stays unchanged. */
    private static IAtomContainer drawable(IAtomContainer container) throws CloneNotSupportedException {
        IAtomContainer copy = container.clone();
        List<IAtom> atoms = new ArrayList<>();
        // The atoms are collected first because replaceAtomByAtom changes the container while the
        // loop runs.
        copy.atoms().forEach(atoms::add);
        for (IAtom atom : atoms) {
            // An atom with an atomic number can already be drawn, while query atoms carry none.
            if (atom.getAtomicNumber() != null) {
                continue;
            }
            IAtom query = AtomRef.deref(atom);
            Expr expr = query instanceof QueryAtom ? ((QueryAtom) query).getExpression() : null;
            IAtom plain = new Atom();
            // The charge starts at 0, so an element query without a charge term gives a neutral
            // atom.
            plain.setFormalCharge(0);
            // A query with a term that element can't express, or with no element at all, becomes a
            // pseudo atom labelled with its SMARTS, e.g. [C,N]; [N+] instead becomes a plain
            // nitrogen with charge +1.
            if (expr == null || !element(expr, plain) || plain.getAtomicNumber() == null) {
                plain = new PseudoAtom(expr == null ? "*" : Smarts.generateAtom(expr));
            }
            // The properties and the 2D point are carried over, so data such as atom map numbers
            // and the layout survive the swap.
            plain.setProperties(atom.getProperties());
            plain.setPoint2d(atom.getPoint2d());
            AtomContainerManipulator.replaceAtomByAtom(copy, atom, plain);
        }
        for (IBond bond : copy.bonds()) {
            // Only bonds without an order are changed: an ORDER query value n picks the nth Order
            // constant (2 gives DOUBLE), and any other query gives SINGLE.
            if (bond.getOrder() == null || bond.getOrder() == IBond.Order.UNSET) {
                IBond query = BondRef.deref(bond);
                Expr expr = query instanceof QueryBond ? ((QueryBond) query).getExpression() : null;
                boolean ordered = expr != null
                        && (expr.type() == Expr.Type.ORDER || expr.type() == Expr.Type.ALIPHATIC_ORDER);
                bond.setOrder(ordered ? IBond.Order.values()[expr.value() - 1] : IBond.Order.SINGLE);
                // The bond is aromatic for an aromatic-bond query, or for single-or-aromatic
                // between two atoms that are already aromatic.
                bond.setIsAromatic(expr != null && (expr.type() == Expr.Type.IS_AROMATIC
                        || expr.type() == Expr.Type.SINGLE_OR_AROMATIC && bond.getBegin().isAromatic()
                        && bond.getEnd().isAromatic()));
            }
        }
        return copy;
    }

    /** Puts an element query (with charge, H count) on the atom; false for any other query. */
    private static boolean element(Expr expr, IAtom atom) {
        // Returns true only if every term of an AND tree is an element, a charge, an H count or a
        // reaction role; an OR or any other type gives false, and the caller then drops the partly
        // filled atom for a pseudo atom.
        switch (expr.type()) {
        case ELEMENT:
        case ALIPHATIC_ELEMENT:
        case AROMATIC_ELEMENT:
            atom.setAtomicNumber(expr.value());
            atom.setSymbol(Elements.ofNumber(expr.value()).symbol());
            atom.setIsAromatic(expr.type() == Expr.Type.AROMATIC_ELEMENT);
            return true;
        case FORMAL_CHARGE:
            atom.setFormalCharge(expr.value());
            return true;
        case TOTAL_H_COUNT:
            atom.setImplicitHydrogenCount(expr.value());
            return true;
        // A reaction role has nothing to draw, so it is accepted and ignored.
        case REACTION_ROLE:
            return true;
        case AND:
            return element(expr.left(), atom) && element(expr.right(), atom);
        default:
            return false;
        }
    }
}
