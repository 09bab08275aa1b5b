/*
 * Adapts generic SQL generation to SAP HANA: collations for sorting, statement-wide locale
 * settings, UPSERT syntax, lock clauses, query hints, the DUMMY pseudo table and hierarchy
 * transformations. Collation names come from a properties resource loaded once when the class
 * initializes and are looked up by language tag or language. Whether a statement gets a WITH
 * COLLATION or a with parameters LOCALE clause depends on the hints, the HEX-engine setting and
 * whether the major version counts as HANA Cloud. The ignore-locale property turns off all
 * locale-driven output.
 */
package com.sap.cds.jdbc.hana;

import com.sap.cds.CdsException;
import com.sap.cds.DataStoreConfiguration;
import com.sap.cds.impl.localized.LocaleUtils;
import com.sap.cds.impl.sql.SQLHelper;
import com.sap.cds.jdbc.generic.GenericStatementResolver;
import com.sap.cds.jdbc.hana.hierarchies.HanaHierarchyResolver;
import com.sap.cds.ql.Select;
import com.sap.cds.ql.cqn.CqnLock;
import com.sap.cds.ql.cqn.CqnSelect;
import com.sap.cds.ql.cqn.CqnSortSpecification;
import com.sap.cds.reflect.CdsModel;

import java.io.InputStream;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Statement resolver for SAP HANA */
public class HanaStatementResolver extends GenericStatementResolver {

  private static final Logger logger = LoggerFactory.getLogger(HanaStatementResolver.class);
  /**
   * Loaded during class initialization; a missing or unreadable resource throws CdsException,
   * which makes the class fail to initialize.
   */
  private static final Properties COLLATIONS = loadCollations();
  private final boolean ignoreLocale;
  private final boolean hanaCloud;
  private final boolean optimizeForHexEngine;

  public HanaStatementResolver(
      DataStoreConfiguration dataStoreConfiguration, int majorVersion, boolean optimizeForHexEngine) {
    this.optimizeForHexEngine = optimizeForHexEngine;
    // Major version 4 and above is treated as HANA Cloud, which enables WITH COLLATION and FOR
    // SHARE LOCK.
    this.hanaCloud = majorVersion >= 4;
    // Defaults to false, so locale-based collation is applied unless the property is set.
    this.ignoreLocale = dataStoreConfiguration.getProperty("cds.sql.hana.ignore-locale", false);
  }

  private static Properties loadCollations() {
    try (InputStream in =
        HanaStatementResolver.class.getClassLoader().getResourceAsStream("hana/collations.properties")) {
      Properties collations = new Properties();
      collations.load(in);
      return collations;
    } catch (Exception e) {
      throw new CdsException("Failed to load HANA collations");
    }
  }

  @Override
  public Optional<String> collate(CqnSortSpecification o, Locale locale) {
    if (!ignoreLocale && locale != null) {
      return collation("COLLATE ", locale);
    }
    return Optional.empty();
  }

  private static Optional<String> collation(String prefix, Locale locale) {
    String collationName = getCollationName(locale);
    // A locale with no mapped collation only logs a warning and yields no clause, so sorting then
    // proceeds without COLLATE.
    if (collationName == null) {
      logger.warn("Missing collation name for locale \"{}\"", locale);
      return Optional.empty();
    }
    return Optional.of(prefix + collationName);
  }

  private static String getCollationName(Locale locale) {
    String language = locale.getLanguage();
    // these languages have collations per language tag
    if ("zh".equals(language) || "hr".equals(language)) {
      String collationName = COLLATIONS.getProperty(locale.toLanguageTag());
      if (collationName != null) {
        return collationName;
      }
    }
    return COLLATIONS.getProperty(language);
  }

  @Override
  public Optional<String> statementWideCollation(CqnSelect select, Locale locale) {
    if (!ignoreLocale && locale != null) {
      Map<String, Object> hints = select.hints();
      // Checks run in order: the collating hint set to off disables everything, then
      // hdb.NO_USE_HEX_PLAN forces the LOCALE parameter form.
      if ("off".equals(hints.get("collating"))) {
        return Optional.empty();
      }
      if (hints.containsKey("hdb.NO_USE_HEX_PLAN")) {
        return Optional.of(parametersLocale(locale));
      }
      boolean onHex = onHex(hints);
      // On the HEX path with HANA Cloud the result may be empty if the locale has no collation;
      // there is no fallback to the LOCALE parameter here.
      if (onHex && hanaCloud) {
        return collation("WITH COLLATION ", locale);
      }
      return Optional.of(parametersLocale(locale));
    }
    return Optional.empty();
  }

  private boolean onHex(Map<String, Object> hints) {
    // The HEX plan counts as used when set by the constructor flag or when a hana. or hdb.
    // USE_HEX_PLAN hint key is present, whatever its value.
    return optimizeForHexEngine || hints.containsKey("hana.USE_HEX_PLAN") || hints.containsKey("hdb.USE_HEX_PLAN");
  }

  @Override
  public boolean supportsStatementWideCollation() {
    return true;
  }

  private static String parametersLocale(Locale locale) {
    // E.g. yields "with parameters('LOCALE' = " followed by the SQLHelper literal of the
    // LocaleUtils locale string and ")".
    return "with parameters('LOCALE' = "
        + SQLHelper.literal(LocaleUtils.getLocaleString(locale))
        + ")";
  }

  @Override
  public String upsert(String table, Stream<String> keyColumns, Stream<String> upsertColumns, Stream<String> upsertValues) {
    String columns = SQLHelper.commaSeparated(upsertColumns);
    String values = SQLHelper.commaSeparated(upsertValues);
    // Produces "UPSERT <table> <columns> VALUES <values> WITH PRIMARY KEY", letting HANA match
    // existing rows by primary key.
    return Stream.of("UPSERT", table, columns, "VALUES", values, "WITH PRIMARY KEY")
        .collect(Collectors.joining(" "));
  }

  public String lockMode(CqnLock.Mode mode) {
    return switch (mode) {
      // Shared locks map to FOR SHARE LOCK only on HANA Cloud; every other case, including SHARED
      // on older versions, uses FOR UPDATE.
      case SHARED -> hanaCloud ? "FOR SHARE LOCK" : "FOR UPDATE";
      default -> "FOR UPDATE";
    };
  }

  public Optional<String> timeoutClause(int timeoutSeconds) {
    // Zero or a negative timeout gives NOWAIT, so the statement fails at once instead of waiting
    // for the lock.
    if (timeoutSeconds > 0) {
      return Optional.of("WAIT " + timeoutSeconds);
    } else {
      return Optional.of("NOWAIT");
    }
  }

  public Optional<String> skipLockedClause() {
    return Optional.of("IGNORE LOCKED");
  }

  @Override
  public Optional<String> hints(Map<String, Object> hints) {
    // Keeps only hints whose value is Boolean.TRUE and whose key starts with hana. or hdb., then
    // strips the prefix; e.g. {"hdb.USE_HEX_PLAN": true, "hana.X": "yes"} gives "WITH
    // HINT(USE_HEX_PLAN)".
    List<String> hanaHints =
        hints.entrySet().stream()
            .filter(
                h ->
                    Boolean.TRUE.equals(h.getValue())
                        && (h.getKey().startsWith("hana.") || h.getKey().startsWith("hdb.")))
            .map(h -> h.getKey().substring(h.getKey().indexOf('.') + 1))
            .toList();
    if (hanaHints.isEmpty()) {
      return Optional.empty();
    }
    return Optional.of(hanaHints.stream().collect(Collectors.joining(", ", "WITH HINT(", ")")));
  }

  @Override
  public Stream<String> fromPseudoTable() {
    return Stream.of("FROM", "DUMMY");
  }

  @Override
  public CqnSelect preOptimize(CqnSelect select) {
    // Returns the statement unchanged.
    return select;
  }

  @Override
  public Select<?> applyTransformations(CdsModel model, Select<?> select) {
    // The resolver rewrites hierarchy-related parts of the select against the model, and get()
    // returns the resulting statement.
    HanaHierarchyResolver resolver = new HanaHierarchyResolver(model, select);
    resolver.applyTransformations();
    return resolver.get();
  }

}
