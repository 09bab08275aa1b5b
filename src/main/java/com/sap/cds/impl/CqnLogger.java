package com.sap.cds.impl;

import java.util.function.Supplier;

import java.sql.SQLException;
import java.util.function.Function;

import org.slf4j.Logger;

import com.sap.cds.DataStoreConfiguration;

public class CqnLogger {

  private Logger logger;

  /**
   * Timing is on unless the constructor with a flag turns it off.
   */
  private boolean timing = true;

  /**
   * Creates a CqnLogger with the provided logger
   *
   * @param logger logger to be used when printing time messages
   */
  public CqnLogger(Logger logger) {
    this.logger = logger;
  }

  /**
   * @param config the configuration of the data store whose statements are logged
   */
  public CqnLogger(Logger logger, DataStoreConfiguration config) {
    this(logger);
  }

  /**
   * Logs a message on debug level.
   */
  public void debug(String format, Object... args) {
    logger.debug(format, args);
  }

  /**
   * @param timing false to log the statements without their runtime
   */
  public CqnLogger(Logger logger, boolean timing) {
    this(logger);
    this.timing = timing;
  }

  /**
   * Runs a job that executes SQL and logs the SQL, its result and, if timing is on, its runtime on
   * debug level.
   *
   * @param job    the job
   * @param sql    the SQL the job executes
   * @param result gives what is logged of the result
   */
  public <T> T sql(SqlJob<T> job, String sql, Function<T, ?> result) throws SQLException {
    // With debug off the job runs bare: it is not timed, and the result function is never applied.
    if (!isDebugEnabled()) {
      return job.run();
    }
    long start = System.currentTimeMillis();
    // If the job throws SQLException, nothing is logged and the exception passes to the caller.
    T r = job.run();
    if (timing) {
      // The result function is applied only after the job returns, so it sees the finished result.
      logger.debug("SQL >>{}<< gives {} in {} ms", sql, result.apply(r), System.currentTimeMillis() - start);
    } else {
      logger.debug("SQL >>{}<< gives {}", sql, result.apply(r));
    }
    return r;
  }

  /**
   * A job that executes SQL.
   *
   * @param <R> result type
   */
  public interface SqlJob<R> {

    /**
     * Unlike Job, this may throw SQLException, and sql passes it on unchanged.
     */
    R run() throws SQLException;

  }

  /**
   * Check whether the underlying logger is debug enabled
   *
   * @return true if enabled, false otherwise
   */
  public boolean isDebugEnabled() {
    return logger.isDebugEnabled();
  }

  /**
   * Logs the runtime in ms on debug level of a {@link Job}.
   * If debug level is disabled, only the execution of the job will be done
   *
   * @param job     to be executed
   * @param message info to be logged
   * @see #debug(Job, String, Object...)
   * @see Logger#debug(String, Object...)
   */
  public <T> T debug(Job<T> job, String message) {
    // Unlike the varargs overload, this always measures time, even with debug disabled; only the
    // log output is suppressed by the logger.
    logger.debug("{} started", message);
    // The runtime is measured even with debug off; only the log lines are dropped by the logger.
    Result<T> r = time(job);
    logger.debug("{} in {} ms", message, r.ms);
    return r.result;
  }

  /**
   * Logs the runtime in ms on debug level of a {@link Job}.
   * If debug level is disabled, only the execution of the job will be done
   *
   * @param job    to be executed
   * @param format info to be logged as a format message
   * @param args   of the format message
   * @see Logger#debug(String, Object...)
   */
  public <T> T debug(Job<T> job, String format, Object... args) {
    // Skips timing and both log calls entirely when debug is off, so the job runs with no extra
    // cost.
    if (!isDebugEnabled()) {
      return job.run();
    }
    // " started" is appended to the format, so the placeholders of the format must match args.
    logger.debug(format + " started", args);
    Result<T> r = time(job);
    // The elapsed time is appended as the last argument so it fills the trailing "{} ms"
    // placeholder; e.g. args ["q", 3] and 12 ms give ["q", 3, 12].
    int n = args.length;
    Object[] argsMs = new Object[n + 1];
    System.arraycopy(args, 0, argsMs, 0, n);
    argsMs[n] = r.ms;
    logger.debug(format + " in {} ms", argsMs);
    return r.result;
  }


  /**
   * Logs the runtime in ms on debug level of a {@link Job}.
   * If debug level is disabled, only the execution of the job will be done
   *
   * @param job          to be executed
   * @param format       info to be logged as a format message
   * @param argsSupplier a supplier to get all the logged params
   * @see #debug(Job, String, Object...)
   * @see Logger#debug(String, Object...)
   */
  public <T> T debug(Job<T> job, String format, Supplier<Object[]> argsSupplier) {
    if (!isDebugEnabled()) {
      return job.run();
    }
    // The supplier is only called when debug is enabled, so building the log arguments is skipped
    // otherwise.
    return debug(job, format, argsSupplier.get());
  }

  private static <T> Result<T> time(Job<T> job) {
    // Wall-clock millis, so the measured duration can be skewed or negative if the system clock is
    // adjusted during the job.
    long start = System.currentTimeMillis();
    T result = job.run();
    long ms = System.currentTimeMillis() - start;
    return new Result<>(result, ms);
  }

  /**
   * This pairs the job's value with its runtime in milliseconds.
   */
  private static class Result<T> {
    private T result;
    private long ms;

    public Result(T result, long ms) {
      this.result = result;
      this.ms = ms;
    }
  }

  /**
   * To be used in {@link CqnLogger}
   *
   * @param <R> result type
   */
  public interface Job<R> {

    /**
     * @return the result of the job
     */
    R run();
  }
}
