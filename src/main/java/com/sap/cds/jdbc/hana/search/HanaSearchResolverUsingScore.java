/*
 * Turns a search expression into a HANA predicate of the form SCORE(...) > 0 over a row type's
 * searchable elements. resolve gathers the searchable refs in order and hands them to
 * scorePredicate, which searchToHana also uses for the refs the base resolver collects. Non-fuzzy
 * search, or a search string with wildcards, gives one EXACT clause for all refs. Otherwise each
 * element's annotations become a ScoringType, and addScoreElements writes one shared clause or a
 * clause per element. The handle* overrides shown put elements only into the score map and never
 * into the like set.
 */
package com.sap.cds.jdbc.hana.search;

import com.sap.cds.DataStoreConfiguration;
import com.sap.cds.impl.builder.model.ListValue;
import com.sap.cds.impl.parser.builder.ExpressionBuilder;
import com.sap.cds.ql.CQL;
import com.sap.cds.ql.cqn.CqnComparisonPredicate;
import com.sap.cds.ql.cqn.CqnElementRef;
import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.reflect.CdsBaseType;
import com.sap.cds.reflect.CdsElement;
import com.sap.cds.reflect.CdsModel;
import com.sap.cds.reflect.CdsStructuredType;
import com.sap.cds.reflect.CdsType;
import com.sap.cds.util.CdsModelUtils;
import com.sap.cds.util.CdsSearchUtils;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class HanaSearchResolverUsingScore extends HanaSearchResolver {

	private static final String FUZZINESS_THRESHOLD_ANNOTATION = "@Search.fuzzinessThreshold";
	private static final String RANKING_ANNOTATION = "@Search.ranking";

	// HANA specific scoring keywords
	private static final String EXACT = "EXACT";
	private static final String FUZZY_MIN_SCORE = "FUZZY MINIMAL SCORE";
	private static final String WEIGHT = "WEIGHT";
	private static final String SCM_SEARCH = "SIMILARITY CALCULATION MODE 'search'";
	private static final String SCM_TYPE_AHEAD = "SIMILARITY CALCULATION MODE 'type ahead'";

	public HanaSearchResolverUsingScore(DataStoreConfiguration config, CdsModel cdsModel, Locale locale) {
		super(config, cdsModel, locale);
	}

	@Override
	public CqnPredicate resolve(
			CqnPredicate searchExpression,
			CdsStructuredType rowType,
			boolean exactSearch) {

		// The LinkedHashMap keeps the order of searchableElementRefs, which fixes column order in
		// the SCORE list; if a ref repeats, the later element wins.
		Map<CqnElementRef, CdsElement> searchElements = CdsSearchUtils.searchableElementRefs(rowType).stream()
			.collect(Collectors.toMap(ref -> ref, ref -> CdsModelUtils.element(rowType, ref), (x, y) -> y, LinkedHashMap::new));

		return scorePredicate(searchElements, searchExpression, exactSearch);
	}

	@Override
	protected CqnPredicate searchToHana(Map<CqnElementRef, CdsElement> scoreRefs, CqnPredicate expression) {
		return scorePredicate(scoreRefs, expression, false);
	}

	private CqnPredicate scorePredicate(
			Map<CqnElementRef, CdsElement> scoreRefs,
			CqnPredicate expression,
			boolean exactSearch) {

		// Fuzzy matching needs both a non-exact request and the configured fuzzySearch() flag.
		boolean fuzzy = !exactSearch && fuzzySearch();
		SearchString searchString = toSearchString(expression, fuzzy);

		ExpressionBuilder scoreBuilder = ExpressionBuilder.create()
				.plain("SCORE(")
				.val(searchString.searchString())
				.plain("IN");

		// For example, refs a and b give SCORE(? IN (a, b) EXACT), where the search string is
		// bound as a value.
		if (!fuzzy || searchString.containsWildcards()) {
			scoreBuilder.add(ListValue.of(scoreRefs.keySet()));
			scoreBuilder.plain(EXACT);
		} else {
			BigDecimal minScore = fuzzinessThreshold();
			addScoreElements(scoreBuilder, scoreRefs, minScore);
		}

		scoreBuilder.plain(")");

		// A score above zero means at least one listed column matched, so only those rows pass the
		// filter.
		return CQL.comparison(scoreBuilder.value(), CqnComparisonPredicate.Operator.GT, CQL.constant(0));
	}

	private static void addScoreElements(ExpressionBuilder score, Map<CqnElementRef, CdsElement> scoreRefs, BigDecimal minScore) {
		score.plain("(");

		// A single shared clause is written when every element has an equal ScoringType; weights
		// are compared only against the first element's weight.
		boolean sameScoringType = true;
		boolean sameWeight = true;
		ScoringType firstScoringType = null;

		Map<CqnElementRef, ScoringType> scoringTypes = new HashMap<>(scoreRefs.size());
		for(Map.Entry<CqnElementRef, CdsElement> e : scoreRefs.entrySet()) {
			ScoringType scoringType = ScoringType.create(e.getValue(), minScore);
			scoringTypes.put(e.getKey(), scoringType);

			if(firstScoringType == null) {
				firstScoringType = scoringType;
			} else if(!scoringType.equals(firstScoringType)) {
				sameScoringType = false;
				if(scoringType.weight() != firstScoringType.weight()) {
					sameWeight = false;
				}
			}
		}

		int i = 0;
		int size = scoreRefs.size();
		for(CqnElementRef ref : scoreRefs.keySet()) {
			score.add(ref);
			// When the types differ, each ref gets its own clause, and weights are added only if
			// some weight differs from the first.
			if(!sameScoringType) {
				scoringType(score, scoringTypes.get(ref), !sameWeight);
			}

			if(++i < size) {
				score.plain(",");
			}
		}

		score.plain(")");
		// With equal types the clause follows the closing parenthesis, e.g. SCORE(? IN (a, b)
		// FUZZY MINIMAL SCORE 0.8 SIMILARITY CALCULATION MODE 'search').
		if(sameScoringType) {
			scoringType(score, firstScoringType, false);
		}
	}

	private static void scoringType(ExpressionBuilder score, ScoringType scoringType, boolean addWeight) {
		if(scoringType.fuzzy()) {
			score.plain(FUZZY_MIN_SCORE);
			score.constant(scoringType.minScore());
			String scm = scoringType.scm();
			if(scm != null) {
				score.plain(scm);
			}
		} else {
			score.plain(EXACT);
		}

		if(addWeight) {
			float weight = scoringType.weight();
			// A weight of 1.0 is left out, so only MEDIUM (0.7) or LOW (0.5) elements get a WEIGHT
			// clause.
			if(weight < 1.0f) {
				score.plain(WEIGHT);
				score.constant(weight);
			}
		}
	}

	@Override
	protected boolean needsPushToSubquery(CdsElement element) {
		return false;
	}

	@Override
	protected boolean handleLocalizedElement(CdsStructuredType targetType, Set<CqnElementRef> like,
			Map<CqnElementRef, CdsElement> score, boolean languageGiven, CqnElementRef ref, CdsElement element) {

		// The base ref and its localizedRef are both scored only when a language is given, the
		// element is reachable via a localized association, and the mode is not localized-view.
		if(languageGiven && isReachableViaLocalizedAssoc(element) && !searchLocalizedView(targetType)) {
			score.put(ref, element);
			score.put(localizedRef(ref), element);
			return true;
		} else {
			score.put(ref, element);
			return false;
		}
	}

	private boolean searchLocalizedView(CdsStructuredType targetType) {
		// An @cds.sql.search.mode annotation on the target type overrides the configured search
		// mode.
		String searchMode = (String) targetType.getAnnotationValue("@cds.sql.search.mode", configuredSearchMode());
		return "localized-view".equalsIgnoreCase(searchMode);
	}

	@Override
	protected void handleRegularElement(CdsStructuredType targetType, Set<CqnElementRef> like,
			Map<CqnElementRef, CdsElement> score, CqnElementRef ref, CdsElement element) {

		score.put(ref, element);
	}

	@Override
	protected void handleLargeStringElement(Set<CqnElementRef> like, Map<CqnElementRef, CdsElement> score,
			CdsStructuredType targetType, CqnElementRef ref, CdsElement element) {

		score.put(ref, element);
	}

	@Override
	protected void handleToManyElements(CdsStructuredType targetType, Set<CqnElementRef> like,
			Map<CqnElementRef, CdsElement> score, boolean languageGiven, CqnElementRef ref, CdsElement element) {

		score.put(ref, element);
	}

	@Override
	protected String defaultSearchMode() {
		return "localized-association";
	}

	/**
	 * Record equality compares all four components, which is what addScoreElements relies on to
	 * detect one shared scoring type.
	 */
	private static record ScoringType(boolean fuzzy, BigDecimal minScore, String scm, float weight) {
		private static ScoringType create(CdsElement element, BigDecimal minScore) {
			minScore = minScore(element, minScore);
			// A threshold below 1 means fuzzy, e.g. 0.8 gives FUZZY MINIMAL SCORE 0.8, while 1 or
			// more falls back to EXACT.
			boolean fuzzy = minScore.compareTo(BigDecimal.ONE) < 0;
			float weight = weight(element);
			String scm = null;
			if(fuzzy) {
				CdsType type = element.getType();
				// String and large string elements get the 'search' mode and UUID elements get
				// 'type ahead'; any other type gets no mode clause.
				if(fuzzySearchMode(type)) {
					scm = SCM_SEARCH;
				} else if(type.isSimpleType(CdsBaseType.UUID)) {
					scm = SCM_TYPE_AHEAD;
				}
			}

			return new ScoringType(fuzzy, minScore, scm, weight);
		}

		private static boolean fuzzySearchMode(CdsType type) {
			return type.isSimpleType(CdsBaseType.STRING) || type.isSimpleType(CdsBaseType.LARGE_STRING);
		}

		private static float weight(CdsElement element) {
			Object ranking = element.getAnnotationValue(RANKING_ANNOTATION, null);
			if(ranking instanceof Map m) {
				// The enum value stands under "#", or under "=".
				String rank = (String) (m.containsKey("=") ? m.get("=") : m.get("#"));
				// HIGH, MEDIUM and LOW map to 1.0, 0.7 and 0.5, and any other name throws.
				return switch (rank) {
					case "HIGH" -> 1.0f;
					case "MEDIUM" -> 0.7f;
					case "LOW" -> 0.5f;
					default -> throw new IllegalArgumentException("Invalid ranking: " + rank);
				};
			} else {
				// Without a ranking annotation, key elements weigh 1.0 and all others 0.7.
				return element.isKey() ? 1.0f : 0.7f;
			}
		}

		private static BigDecimal minScore(CdsElement element, BigDecimal minScore) {
			// The passed threshold is the annotation default, so an element without
			// @Search.fuzzinessThreshold uses the configured value; an Integer such as 1 becomes
			// BigDecimal 1, and any other number type throws.
			Number fuzziness = (Number) element.getAnnotationValue(FUZZINESS_THRESHOLD_ANNOTATION, minScore);
			if(fuzziness instanceof BigDecimal d) {
				return d;
			} else if(fuzziness instanceof Integer i) {
				return BigDecimal.valueOf(i);
			} else {
				throw new IllegalArgumentException("Invalid fuzziness threshold: " + fuzziness);
			}
		}
	}
}
