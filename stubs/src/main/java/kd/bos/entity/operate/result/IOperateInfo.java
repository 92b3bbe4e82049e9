// Stand-in for the platform's IOperateInfo: one error or validation message of an operation, with the object's pk.
package kd.bos.entity.operate.result;

public interface IOperateInfo {
    String getMessage();

    Object getPkValue();
}
