package hope.proto.wire.validation;

/**
 * 数据校验
 *
 */
public interface Violation {

}
