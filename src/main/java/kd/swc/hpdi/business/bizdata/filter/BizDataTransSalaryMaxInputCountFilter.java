/*
 * Declares an empty filter class with no fields or methods.
 */
package kd.swc.hpdi.business.bizdata.filter;

public class BizDataTransSalaryMaxInputCountFilter {}
