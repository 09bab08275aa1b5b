/*
 * Resolves the refs of statements against one model. An analyzer is bound to its model by create.
 * Each analyze call hands that model and the ref, select or delete to a single implementation,
 * which is loaded once for the class.
 */
package com.sap.cds.ql.cqn;

import com.sap.cds.Cds4jServiceLoader;

import com.sap.cds.reflect.CdsModel;

/**
 * Resolves the entities and keys along the ref of a statement against a model.
 */
public class CqnAnalyzer {

	/**
	 * Loaded once when the class is initialized and shared by every analyzer.
	 */
	private static final CqnAnalyzerSPI SPI = Cds4jServiceLoader.load(CqnAnalyzerSPI.class);

	private final CdsModel model;

	private CqnAnalyzer(CdsModel model) {
		this.model = model;
	}

	public static CqnAnalyzer create(CdsModel model) {
		return new CqnAnalyzer(model);
	}

	public AnalysisResult analyze(CqnStructuredTypeRef ref) {
		return SPI.analyze(model, ref);
	}

	public AnalysisResult analyze(CqnSelect select) {
		return SPI.analyze(model, select);
	}

	public AnalysisResult analyze(CqnDelete delete) {
		return SPI.analyze(model, delete);
	}

	public interface CqnAnalyzerSPI {

		AnalysisResult analyze(CdsModel model, CqnStructuredTypeRef ref);

		AnalysisResult analyze(CdsModel model, CqnSelect select);

		AnalysisResult analyze(CdsModel model, CqnDelete delete);

	}

}
