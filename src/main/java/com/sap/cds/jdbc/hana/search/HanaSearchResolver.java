/*
 * Rewrites a search predicate into HANA SQL filters built around SCORE(search string IN (elements)
 * options) > 0. The protected resolve sorts each searchable ref into one of three groups. Paths
 * into map elements go to a LIKE group, which is resolved by the shared search utility. Refs
 * through to-many associations become nested MATCH ... TO ANY predicates. All other refs,
 * including localized ones, go into the score group. The groups are OR-ed onto FALSE and moved
 * into the select's where clause. Per-element fuzziness, similarity mode, UUID search mode and
 * ranking weight come from ScoringType, and ScoringStrategy decides whether these options are
 * written once for all elements or once per element.
 */
package com.sap.cds.jdbc.hana.search;

import static com.sap.cds.ql.CQL.constant;
import static com.sap.cds.reflect.CdsBaseType.MAP;
import static com.sap.cds.reflect.CdsBaseType.STRING;
import static com.sap.cds.util.CdsModelUtils.element;
import static com.sap.cds.util.CdsSearchUtils.hasWildcards;
import static com.sap.cds.util.CdsSearchUtils.moveSearchToWhere;
import static com.sap.cds.util.CdsSearchUtils.resolveSearchPredicate;
import static com.sap.cds.util.CdsSearchUtils.searchableElementRefs;
import static java.lang.String.join;

import com.sap.cds.CdsData;
import com.sap.cds.DataStoreConfiguration;
import com.sap.cds.impl.builder.model.MatchPredicate;
import com.sap.cds.impl.parser.builder.ExpressionBuilder;
import com.sap.cds.impl.parser.search.HanaSearchSyntaxParser;
import com.sap.cds.impl.parser.token.CqnBoolLiteral;
import com.sap.cds.impl.util.Stack;
import com.sap.cds.jdbc.generic.AbstractSearchResolver;
import com.sap.cds.ql.CQL;
import com.sap.cds.ql.Predicate;
import com.sap.cds.ql.cqn.CqnComparisonPredicate;
import com.sap.cds.ql.cqn.CqnConnectivePredicate;
import com.sap.cds.ql.cqn.CqnElementRef;
import com.sap.cds.ql.cqn.CqnNegation;
import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.ql.cqn.CqnReference;
import com.sap.cds.ql.cqn.CqnSearchStringPredicate;
import com.sap.cds.ql.cqn.CqnSearchStringPredicate.SearchSyntax;
import com.sap.cds.ql.cqn.CqnSearchTermPredicate;
import com.sap.cds.ql.cqn.CqnSelect;
import com.sap.cds.ql.cqn.CqnVisitor;
import com.sap.cds.reflect.CdsBaseType;
import com.sap.cds.reflect.CdsElement;
import com.sap.cds.reflect.CdsModel;
import com.sap.cds.reflect.CdsStructuredType;
import com.sap.cds.reflect.CdsType;
import com.sap.cds.util.CdsSearchUtils.TermMatching;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A {@link AbstractSearchResolver} for HANA
 */
public class HanaSearchResolver extends AbstractSearchResolver {
    private static final Logger logger = LoggerFactory.getLogger(HanaSearchResolver.class);

    /**
     * Element annotations read by ScoringType: the threshold overrides the global minimal score
     * for one element, and the ranking sets its weight.
     */
    private static final String FUZZINESS_THRESHOLD_ANNOTATION = "@Search.fuzzinessThreshold";
    private static final String RANKING_ANNOTATION = "@Search.ranking";

    /**
     * SQL fragments appended verbatim after the element list or after a single element inside
     * SCORE(...).
     */
    private static final String EXACT = "EXACT";
    private static final String FUZZY_MIN_SCORE = "FUZZY MINIMAL SCORE";
    private static final String WEIGHT = "WEIGHT";
    private static final String SCM_SEARCH = "SIMILARITY CALCULATION MODE 'search'";
    private static final String SCM_SUBSTRING_SEARCH = "SIMILARITY CALCULATION MODE 'substring search'";
    private static final String SEARCH_MODE_ALPHANUM_ID = "SEARCH MODE 'alphanum identifier'";

    /**
     * Initialized after the superclass constructor has run; SUBSTRING together with non-fuzzy
     * search makes toSearchString wrap terms in wildcards, and the mode is also passed to the LIKE
     * resolution.
     */
    private final TermMatching matchingMode = termMatchingMode();

    public HanaSearchResolver(DataStoreConfiguration config, CdsModel cdsModel, Locale locale) {
        super(config, cdsModel, locale);
    }

    private boolean fuzzySearch() {
        // Read on every call, so a change to the configuration takes effect for the next
        // predicate; defaults to exact search.
        return config.getProperty("cds.sql.hana.search.fuzzy", false);
    }

    private BigDecimal fuzzinessThreshold() {
        // The property is parsed as a decimal string; a non-numeric value makes the BigDecimal
        // constructor throw NumberFormatException.
        return new BigDecimal(config.getProperty("cds.sql.hana.search.fuzzinessThreshold", "0.8"));
    }

    @Override
    public CqnPredicate resolve(CqnPredicate searchExpression, CdsStructuredType rowType) {
        // The TreeMap keeps refs in ElementRefComparator order, so the generated element list is
        // deterministic; for keys that compare equal, the merge function keeps the later element.
        Map<CqnElementRef, CdsElement> searchElements = searchableElementRefs(rowType)
            .stream()
            .collect(Collectors.toMap(ref -> ref, ref -> element(rowType, ref), (x, y) -> y, () -> new TreeMap<>(ElementRefComparator.INSTANCE)));

        // With element options off, options are only written once after the element list, and
        // mixed element types get a fixed fallback in addScoreElements.
        boolean allowElementOptions = false;
        return scorePredicate(searchElements, searchExpression, allowElementOptions);
    }

    @Override
    protected void resolve(CqnSelect select, CqnPredicate search, CdsStructuredType targetType, Collection<CqnElementRef> searchableRefs) {
        // Three buckets: refs answered by LIKE, refs scored directly on the target, and refs that
        // reach through a to-many association.
        Set<CqnElementRef> like = new TreeSet<>(ElementRefComparator.INSTANCE);
        Map<CqnElementRef, CdsElement> score = new TreeMap<>(ElementRefComparator.INSTANCE);
        Map<CqnElementRef, CdsElement> toManyRefs = new TreeMap<>(ElementRefComparator.INSTANCE);

        boolean languageGiven = locale != null;
        boolean pushToSubquery = false;

        for (CqnElementRef ref : searchableRefs) {
            CdsElement element = element(targetType, ref);
            CdsType type = element.getType();
            if (type.isSimpleType(MAP)) {
                handleMapElement(like, score, ref, element);
            } else if (navigatesToManyAssoc(targetType, ref)) {
                toManyRefs.put(ref, element);
            } else if (element.isLocalized()) {
                // OR-assignment: once any localized element adds a localized ref, the whole score
                // predicate is pushed into a subquery.
                pushToSubquery |= handleLocalizedElement(targetType, score, languageGiven, ref, element);
            } else {
                score.put(ref, element);
            }
        }
        attachSearchExpressionsToStatement(select, search, targetType, score, pushToSubquery, like, toManyRefs);
    }

    /**
     * A ref with more than one segment points into the map and goes to the LIKE group; a
     * one-segment ref names the map element itself and is scored.
     */
    private static void handleMapElement(Set<CqnElementRef> like, Map<CqnElementRef, CdsElement> score, CqnElementRef ref, CdsElement element) {
        if (ref.size() > 1) {
            like.add(ref);
        } else {
            score.put(ref, element);
        }
    }

    /**
     * Returns true only when a locale is set, the element is reachable via a localized association
     * and the target is not searched as a localized view; in that case both the plain ref and its
     * localized counterpart are scored.
     */
    private boolean handleLocalizedElement(CdsStructuredType targetType, Map<CqnElementRef, CdsElement> score, boolean languageGiven, CqnElementRef ref, CdsElement element) {
        if (languageGiven && isReachableViaLocalizedAssoc(element) && !searchLocalizedView(targetType)) {
            score.put(ref, element);
            score.put(localizedRef(ref), element);
            return true;
        } else {
            score.put(ref, element);
            return false;
        }
    }

    private void attachSearchExpressionsToStatement(CqnSelect select, CqnPredicate search, CdsStructuredType targetType, Map<CqnElementRef, CdsElement> score, boolean pushToSubquery,
        Set<CqnElementRef> like, Map<CqnElementRef, CdsElement> toManyRefs) {
        // Starting from FALSE lets each group be OR-ed on; if every bucket is empty the filter
        // stays FALSE and no row matches.
        CqnPredicate filter = CqnBoolLiteral.FALSE;

        if (!score.isEmpty()) {
            CqnPredicate searchPredicate = scorePredicate(score, search, true);
            // Localized refs or LIKE refs cause the score predicate to be wrapped in an EXISTS
            // subquery on the target type.
            if (pushToSubquery || !like.isEmpty()) {
                searchPredicate = pushDownToExistsSubquery(targetType, searchPredicate, true);
            }
            filter = CQL.or(filter, searchPredicate);
        }

        if (!like.isEmpty()) {
            if (logger.isDebugEnabled()) {
                String names = refNames(like);
                logger.debug("The following searchable element refs of {} that can be searched with LIKE: {}.", targetType, names);
            }
            CqnPredicate likePredicate = resolveSearchPredicate(like, search, matchingMode);
            filter = CQL.or(filter, likePredicate);
        }

        // Merges the to-many paths into one tree, e.g. items.name and items.parts.code become
        // {items: {name: TRUE, parts: {code: TRUE}}}, so each association gets a single MATCH.
        CdsData tree = CdsData.create();
        for (CqnElementRef toMany : toManyRefs.keySet()) {
            tree.putPath(toMany.path(), Boolean.TRUE);
        }
        for (Entry<String, Object> entry : tree.entrySet()) {
            @SuppressWarnings("unchecked")
            final Map<String, Object> map = (Map<String, Object>) entry.getValue(); // NOSONAR
            String assoc = entry.getKey();

            CqnPredicate anyMatch = createAnyMatch(targetType.getTargetOf(assoc), search, assoc, map);
            filter = CQL.or(filter, anyMatch);
        }

        moveSearchToWhere(select, filter);
    }

    /*
     * Construct a MATCH(...TO ANY ...) predicate.
     */
    private CqnPredicate createAnyMatch(final CdsStructuredType type, final CqnPredicate search, String path, final Map<String, Object> map) {
        // Works on one level of the path tree: TRUE leaves become one-segment refs scored against
        // the association target, and nested maps recurse into their own MATCH on the
        // sub-association. All results are OR-ed onto FALSE and wrapped as MATCH(path TO ANY
        // filter).
        Map<CqnElementRef,CdsElement> score = new TreeMap<>(ElementRefComparator.INSTANCE);

        Predicate filter = CQL.FALSE; 
        for (Entry<String, Object> entry : map.entrySet()) {
            if (entry.getValue() == Boolean.TRUE) {
                String elementName = entry.getKey();
                CqnElementRef ref = CQL.get(entry.getKey());
                CdsElement element = type.getElement(elementName);
                score.put(ref, element);
            } else {
                String assoc = entry.getKey();

                @SuppressWarnings("unchecked")
                final Map<String, Object> m = (Map<String, Object>) entry.getValue(); // NOSONAR

                CqnPredicate anyMatch = createAnyMatch(type.getTargetOf(assoc), search, assoc, m);
                filter = CQL.or(filter, anyMatch);
            }
        }
        if (!score.isEmpty()) {
            CqnPredicate searchPredicate = scorePredicate(score, search, true);
            filter = CQL.or(filter, searchPredicate);
        }
        return MatchPredicate.any(CQL.to(path).asRef(), filter);
    }

    private String refNames(Collection<CqnElementRef> refs) {
        // Comma-separated display names, used only for the debug log of LIKE refs.
        return refs.stream()
                .map(ref -> ref.asValue().displayName())
                .collect(Collectors.joining(","));
    }

    /**
     * The search string is passed as a value, and the SCORE expression is compared with 0. Without
     * global fuzzy search the base minimal score is 1, so elements stay exact unless an annotation
     * lowers their threshold.
     */
    private CqnPredicate scorePredicate(Map<CqnElementRef,CdsElement> scoreRefs, CqnPredicate expression, boolean allowElementOptions) {
        boolean fuzzy = fuzzySearch();
        SearchString searchString = toSearchString(expression, fuzzy);

        ExpressionBuilder scoreBuilder = ExpressionBuilder.create()
                .plain("SCORE(").val(searchString.searchString()).plain("IN");

        BigDecimal minScore = fuzzy ? fuzzinessThreshold() : BigDecimal.ONE;
        addScoreElements(scoreBuilder, scoreRefs, minScore, allowElementOptions);

        scoreBuilder.plain(")");

        // The SCORE(...) function will be evaluated during runtime, so we can choose an
        // arbitrarily low number for the value to compare against in `> 0.`
        return CQL.comparison(scoreBuilder.value(), CqnComparisonPredicate.Operator.GT, constant(0));
    }

    private void addScoreElements(ExpressionBuilder score, Map<CqnElementRef,CdsElement> scoreRefs, BigDecimal minScore, boolean allowElementOptions) {
        // Retain heterogeneity
        Map<CqnElementRef, ScoringType> scoringTypes = new LinkedHashMap<>(scoreRefs.size());
        // ScoringType is derived per element; a global minScore of 0.8 still yields 0.5 for an
        // element annotated with threshold 0.5.
        scoreRefs.forEach((ref, element) -> scoringTypes.put(ref, ScoringType.create(element, minScore, config)));

        // classify reads the first entry, so scoreRefs must not be empty.
        ScoringStrategy strategy = ScoringStrategy.classify(scoringTypes);

        score.plain("(");

        int i = 0, size = scoringTypes.size();
        for (Entry<CqnElementRef, ScoringType> e : scoringTypes.entrySet()) {
            score.add(e.getKey());

            // Per-element options are only written when allowed and the elements differ, and
            // weights only when at least two weights differ.
            if (allowElementOptions && !strategy.uniform()) {
                scoringType(score, e.getValue(), strategy.perElementWeight());
            }

            if (++i < size) {
                score.plain(",");
            }
        }

        score.plain(")");

        // A uniform list gets its shared options once, without weight. A mixed list without
        // element options gets a fallback: global fuzzy flag, global minScore, 'search' similarity
        // mode and no search mode.
        if (strategy.uniform()) {
            scoringType(score, strategy.first(), false);
        } else if (!allowElementOptions) {
            // a mix of elements was detected, we set some values here
            scoringType(score, new ScoringType(fuzzySearch(), minScore, SCM_SEARCH, null, 1F), false);
        }
    }

    /**
     * Uniform means every ScoringType equals the first by record equality, so two thresholds with
     * different BigDecimal scales count as different, e.g. 0.8 and 0.80.
     */
    private record ScoringStrategy(boolean uniform, boolean perElementWeight, ScoringType first) {
        static ScoringStrategy classify(Map<CqnElementRef, ScoringType> scoringTypes) {
            ScoringType first = scoringTypes.values().iterator().next();
            // A single element is always uniform, and no weight is needed.
            if (scoringTypes.size() == 1) {
                return new ScoringStrategy(true, false, first);
            }

            boolean uniform = true;
            boolean sameWeight = true;
            for (ScoringType st : scoringTypes.values()) {
                if (!st.equals(first)) {
                    uniform = false;
                    // Weights are only compared for entries that differ from the first; e.g.
                    // weights 1, 0.7, 0.7 give perElementWeight true.
                    if (Float.compare(st.weight(), first.weight()) != 0) {
                        sameWeight = false;
                    }
                }
            }
            return new ScoringStrategy(uniform, !sameWeight, first);
        }
    }

    /**
     * Fuzzy types write the minimal score and, if set, the similarity mode; other types write
     * EXACT. The UUID search mode follows in both cases. A weight is written only below 1, so HIGH
     * (1) is omitted and LOW gives WEIGHT 0.5.
     */
    private static void scoringType(ExpressionBuilder score, ScoringType scoringType, boolean addWeight) {
        if (scoringType.fuzzy()) {
            score.plain(FUZZY_MIN_SCORE);
            score.constant(scoringType.minScore());
            String scm = scoringType.scm();
            if (scm != null) {
                score.plain(scm);
            }
        } else {
            score.plain(EXACT);
        }
        String searchMode = scoringType.searchMode();
        if (searchMode != null) {
            score.plain(searchMode);
        }
        if (addWeight) {
            float weight = scoringType.weight();
            if (weight < 1) {
                score.plain(WEIGHT);
                score.constant(weight);
            }
        }
    }

    /**
     * containsRaw marks a HANA-syntax string that was passed through unchanged; containsWildcards
     * records whether any term brought its own wildcard.
     */
    public record SearchString(String searchString, boolean containsWildcards, boolean containsRaw) {}

    /**
     * HANA-syntax strings are either re-parsed, so their terms can get wildcards in non-fuzzy
     * substring mode, or passed through raw. Any other syntax throws. Predicate trees are always
     * rendered by wrapTerms.
     */
    private SearchString toSearchString(CqnPredicate expression, boolean fuzzy) {
        boolean nonFuzzySubstringSearch = !fuzzy && matchingMode == TermMatching.SUBSTRING;
        if (expression instanceof CqnSearchStringPredicate search) {
            if (search.syntax() != SearchSyntax.HANA) {
                throw new UnsupportedOperationException(
                        "Pass-through search with " + search.syntax() + " syntax is not supported in HANA HEX mode. Use HANA syntax instead.");
            } else if (nonFuzzySubstringSearch) {
                // we need to enhance search expression with wildcards
                expression = HanaSearchSyntaxParser.parse(search.searchString());
                return wrapTerms(expression, true);
            } else {
                return new SearchString(search.searchString(), false, true);
            }
        } else {
            return wrapTerms(expression, nonFuzzySubstringSearch);
        }
    }

    /**
     * Post-order visitor: each term pushes its rendered text, and connectives and negations pop
     * their operands and push the combined text, so one string remains at the end.
     */
    private static SearchString wrapTerms(CqnPredicate expression, boolean exactSubstringSearch) {
        Stack<String> stack = new Stack<>();
        boolean[] wildcards = new boolean[] {false};

        CqnVisitor visitor = new CqnVisitor() {
            @Override
            public void visit(CqnSearchTermPredicate search) {
                String searchTerm = search.searchTerm();
                // A term containing an inner space is a phrase; the wildcards are added first, so
                // "b c" becomes "*b c*" and is then quoted.
                boolean phrase = searchTerm.trim().contains(" ");
                boolean wildcardInSearchTerm = hasWildcards(searchTerm);
                wildcards[0] |= wildcardInSearchTerm;
                // Terms that already contain wildcards are kept as written, e.g. a* stays a* while
                // a becomes *a* in exact substring mode.
                if (!wildcardInSearchTerm && exactSubstringSearch) {
                    searchTerm = "*" + searchTerm + "*";
                }
                if(phrase) {
                    searchTerm = "\"" + searchTerm + "\""; // quoted searches, e.g. '"name test"'
                }
                stack.push(searchTerm);
            }

            @Override
            public void visit(CqnConnectivePredicate connective) {
                int n = connective.predicates().size();
                // AND is HANA's implicit space conjunction; OR needs the explicit keyword.
                String delimiter = connective.operator() == CqnConnectivePredicate.Operator.AND ? " " : " OR ";
                stack.push(join(delimiter, stack.pop(n)));
            }

            @Override
            public void visit(CqnNegation cqnNegation) {
                // Negation is rendered as a leading minus on the operand, e.g. -"*b c*".
                stack.push("-" + stack.pop());
            }
        };
        expression.accept(visitor);

        // An empty stack means the expression contained no search term, so there is no search
        // string to build.
        if (stack.isEmpty()) {
            throw new IllegalStateException("The search term stack must not be empty");
        }
        String result = stack.pop();
        if (!stack.isEmpty()) {
            logger.error("Unexpected leftover on search term stack: {}", stack.pop());
        }

        return new SearchString(result, wildcards[0], false);
    }


    /**
     * Orders by segment count first and then by segment ids, e.g. name < author.age < author.name.
     * Only ids are compared, so refs with the same ids collapse into one map key.
     */
    private static class ElementRefComparator implements Comparator<CqnElementRef> {
        static final Comparator<CqnElementRef> INSTANCE = new ElementRefComparator();

        @Override
        public int compare(CqnElementRef ref1, CqnElementRef ref2) {
            List<? extends CqnReference.Segment> segs1 = ref1.segments();
            List<? extends CqnReference.Segment> segs2 = ref2.segments();

            int n1 = segs1.size();
            int n2 = segs2.size();

            if (n1 > n2) {
                return 1;
            }
            if (n1 < n2) {
                return -1;
            }

            for (int i = 0; i < n1; i++) {
                String id1 = segs1.get(i).id();
                String id2 = segs2.get(i).id();

                int cmp = id1.compareTo(id2);
                if (cmp != 0) {
                    return cmp;
                }
            }

            return 0;
        }
    }

    /**
     * The per-element minimal score is the annotation, or the global value if there is none. Below
     * 1 the element is fuzzy, so an annotation can make an element fuzzy while the global setting
     * is off, or exact while it is on.
     */
    private record ScoringType(boolean fuzzy, BigDecimal minScore, String scm, String searchMode, float weight) {
        private static ScoringType create(CdsElement element, BigDecimal minScore, DataStoreConfiguration config) {
            minScore = minScore(element, minScore);
            CdsType type = element.getType();
            boolean fuzzy = minScore.compareTo(BigDecimal.ONE) < 0;

            float weight = weight(element);
            String scm = null;
            String searchMode = null;
            if (fuzzy) {
                scm = similarityCalculationMode(element, config);
            }
            if (type.isSimpleType(CdsBaseType.UUID)) {
                searchMode = SEARCH_MODE_ALPHANUM_ID;
            }
            return new ScoringType(fuzzy, minScore, scm, searchMode, weight);
        }

        private static String similarityCalculationMode(CdsElement element, DataStoreConfiguration config) {
            CdsType type = element.getType();
            // LargeString always gets substring similarity. String gets 'search' only when term
            // matching is configured as substring, which is the default; otherwise no mode is
            // written.
            if (type.isSimpleType(CdsBaseType.LARGE_STRING)) {
                return SCM_SUBSTRING_SEARCH;
            } else if (type.isSimpleType(STRING)) {
                String termMatching = config.getProperty("cds.sql.search.termMatching", "substring");
                if ("substring".equals(termMatching)) {
                    return SCM_SEARCH;
                }
            }
            return null;
        }

        private static float weight(CdsElement element) {
            Object ranking = element.getAnnotationValue(RANKING_ANNOTATION, null);

            // The ranking annotation is read as an enum-style map whose "#" or "=" key holds HIGH,
            // MEDIUM or LOW. An element without the annotation gets 0.7, the same as MEDIUM.
            if (ranking instanceof Map<?, ?> map) {
                // The "=" key takes precedence over "#". A missing rank reaches the switch as null
                // and throws NullPointerException, and any other string throws
                // IllegalArgumentException.
                String rank = (String) (map.containsKey("=") ? map.get("=") : map.get("#"));
                switch (rank) {
                    case "HIGH":
                        return 1F;
                    case "MEDIUM":
                        return 0.7F;
                    case "LOW":
                        return 0.5F;
                    default:
                        throw new IllegalArgumentException("Invalid ranking: " + rank);
                }
            }
            return 0.7f; // default case
        }

        private static BigDecimal minScore(CdsElement element, BigDecimal minScore) {
            // Only BigDecimal and Integer thresholds are accepted, e.g. an Integer 1 becomes
            // BigDecimal 1 and keeps the element exact; any other Number type throws
            // IllegalArgumentException.
            Number fuzziness = (Number) element.getAnnotationValue(FUZZINESS_THRESHOLD_ANNOTATION, minScore);
            if (fuzziness instanceof BigDecimal decimal) {
                return decimal;
            } else if (fuzziness instanceof Integer integer) {
                return BigDecimal.valueOf(integer.intValue());
            }
            throw new IllegalArgumentException("Invalid fuzziness threshold: " + fuzziness);
        }
    }
}
