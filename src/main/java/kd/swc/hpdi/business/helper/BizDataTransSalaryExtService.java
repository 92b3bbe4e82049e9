/*
 * Extension-point implementation for business data transfer to salary, adding nothing.
 */
package kd.swc.hpdi.business.helper;

import kd.sdk.swc.hpdi.formplugin.extpoint.bizdatabill.IBizDataTransSalaryExtPlugin;

public class BizDataTransSalaryExtService implements IBizDataTransSalaryExtPlugin {
}
