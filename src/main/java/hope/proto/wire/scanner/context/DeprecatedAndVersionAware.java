package hope.proto.wire.scanner.context;

/**
 * 具备废弃信息和版本信息的最高接口
 */
public interface DeprecatedAndVersionAware<T extends DeprecatedAndVersionAware>
    extends DeprecatedAware<T>, VersionAware<T> {

}
