package app.calbetia;

/**
 * What an aggregation aims at; its kind selects how groups are treated.
 */
interface Criterion {
  byte kind();
}
