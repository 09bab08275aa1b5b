/*
 * A mutable reference to a structured type: an ordered list of path segments plus an optional
 * alias. It serializes as a JSON object with "ref" and, when an alias is set, "as". The static
 * typeRef factories build it from segments or strings, or extract the ref from a CqnSource.
 */
package com.sap.cds.impl.builder.model;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.sap.cds.CdsException;
import com.sap.cds.impl.parser.token.Jsonizer;
import com.sap.cds.impl.parser.token.RefSegmentImpl;
import com.sap.cds.ql.StructuredTypeRef;
import com.sap.cds.ql.cqn.CqnReference;
import com.sap.cds.ql.cqn.CqnSource;
import com.sap.cds.ql.cqn.CqnStructuredTypeRef;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

public class StructuredTypeRefImpl implements StructuredTypeRef {

	protected final LinkedList<CqnReference.Segment> segments = new LinkedList<>();
	/**
	 * Null means no alias. alias() then returns an empty Optional and toJson leaves out the "as"
	 * key.
	 */
	private String alias;

	private StructuredTypeRefImpl(List<? extends CqnReference.Segment> segments) {
		this.segments.addAll(segments);
	}

	public static StructuredTypeRefImpl typeRef(List<? extends CqnReference.Segment> segments) {
		return new StructuredTypeRefImpl(segments);
	}

	public static StructuredTypeRefImpl typeRef(List<? extends CqnReference.Segment> segments, String alias) {
		StructuredTypeRefImpl ref = typeRef(segments);
		ref.alias = alias;
		return ref;
	}

	public static StructuredTypeRefImpl typeRef(CqnReference.Segment... segments) {
		return typeRef(Lists.newArrayList(segments));
	}

	public static StructuredTypeRefImpl typeRef(String... segments) {
		// Each string becomes one segment through RefSegmentImpl.refSegment, so typeRef("Books",
		// "author") has two segments.
		return typeRef(Arrays.stream(segments).map(s -> RefSegmentImpl.refSegment(s)).collect(Collectors.toList()));
	}

	public static CqnStructuredTypeRef typeRef(CqnSource source) {
		if (source instanceof CqnStructuredTypeRef)
			return (CqnStructuredTypeRef) source;
		else if (source instanceof StructuredTypeImpl) {
			return ((StructuredTypeImpl) source).ref();
		} else if (source instanceof Proxy) {
			// A proxy is unwrapped to the StructuredType it wraps, and that is converted again.
			// For a proxy not made by StructuredTypeProxy, the entity call throws CdsException.
			return typeRef(StructuredTypeProxy.entity((Proxy) source));
		} else
			throw new CdsException("Cannot convert " + source + " to CqnStructuredTypeRef");
	}

	public StructuredTypeRefImpl addSegment(CqnReference.Segment segment) {
		segments.add(segment);
		return this;
	}

	public StructuredTypeRefImpl as(String alias) {
		// An empty alias is stored as null, so as("") removes any alias.
		this.alias = Strings.emptyToNull(alias);
		return this;
	}

	@Override
	public List<CqnReference.Segment> segments() {
		return Collections.unmodifiableList(segments);
	}

	@Override
	public Optional<String> alias() {
		return Optional.ofNullable(alias);
	}

	@Override
	public String toJson() {
		Jsonizer cqn = Jsonizer.object("ref", segments);
		alias().ifPresent(alias -> cqn.put("as", alias));
		return cqn.toJson();
	}

	@Override
	public String toString() {
		return toJson();
	}
}
