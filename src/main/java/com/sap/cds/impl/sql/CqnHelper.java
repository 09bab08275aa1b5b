package com.sap.cds.impl.sql;

import com.sap.cds.impl.builder.model.Star;
import com.sap.cds.ql.Expand;
import com.sap.cds.ql.cqn.CqnElementRef;
import com.sap.cds.ql.cqn.CqnSelect;
import com.sap.cds.ql.cqn.CqnSelectListItem;
import com.sap.cds.ql.cqn.CqnStatement;
import com.sap.cds.ql.cqn.CqnStructuredTypeRef;
import com.sap.cds.ql.cqn.CqnVisitor;
import com.sap.cds.ql.impl.SelectBuilder;
import com.sap.cds.reflect.CdsElement;
import com.sap.cds.reflect.CdsEntity;

import java.util.List;
import java.util.stream.Collectors;

public class CqnHelper {

    private CqnHelper() {
        /* Helper is not instantiable */
    }

    /**
     * Returns the first (or only) from reference.
     *
     * @return the reference
     */
    public static CqnStructuredTypeRef root(CqnStatement cqn) {
        // A one-element array lets the anonymous visitor assign to a value captured from this
        // method.
        CqnStructuredTypeRef[] s = new CqnStructuredTypeRef[1];
        CqnVisitor v = new CqnVisitor() {
            @Override
            public void visit(CqnStructuredTypeRef typeRef) {
                // If the visitor reaches several structured type refs, the last one wins; the
                // result is null when none is reached.
                s[0] = typeRef;
            }
        };
        cqn.ref().accept(v);
        return s[0];
    }

    /**
     * Indicates if a {@link CqnSelect CqnSelect} includes an {@code EXPAND} statement.
     *
     * @param select the statement to check for {@code EXPAND}
     * @return <code>true</code> if this select contains at least one {@code EXPAND} statement, otherwise <code>false</code>.
     */
    public static boolean containsExpand(CqnSelect select) {
        return select.columns().stream().anyMatch(i -> i instanceof Expand);
    }

    /**
     * Indicates if a {@link SelectBuilder SelectBuilder} includes a {@code SELECT *} statement.
     *
     * @param columns the selected columns
     * @return <code>true</code> if this select contains a wildcard statement , otherwise <code>false</code>.
     */
    public static boolean containsSelectStar(List<CqnSelectListItem> columns) {
    	// An absent or empty column list counts as selecting everything.
    	if(columns == null || columns.isEmpty())
    		return true;
    	else
    		return columns.stream().anyMatch(c -> Star.isStar(c.token()));
    }

    /**
     * If the Select does not contain primary keys to keep ids for nested expands
     * the keys are added explicitly as well as the columns are excluded additional, so result is still consistent.
     * @param entity The corresponding entity
     * @param select The select
     */
    public static void ensureEntityKeysAreSelected(CdsEntity entity, CqnSelect select) {
    	// Association keys are excluded, so only keys stored as plain columns are added. The list
    	// must be mutable because the visitor removes from it.
    	List<String> keys = entity.keyElements()
    				.filter(k-> !k.getType().isAssociation())
    			    .map(CdsElement::getName)
    			    .collect(Collectors.toList());

        CqnVisitor visitor = new CqnVisitor() {
        	@Override
        	public void visit(CqnElementRef elementRef) {
				// Only single-segment refs can name one of the entity's own keys; paths like
				// author.ID are left alone.
				if (!keys.isEmpty() && elementRef.segments().size() == 1)
		            keys.remove(elementRef.lastSegment());
        	}
        };

        // Keys still in the list after this pass were not selected, so they are added and then
        // excluded so the caller's result shape stays the same. The cast requires the select to be
        // a SelectBuilder.
        select.columns().forEach(c -> c.accept(visitor));
        // explicitly add remaining key columns exclude them from the output afterwards
	    ((SelectBuilder) select).addColumns(keys).addExcluding(keys);
    }

}
