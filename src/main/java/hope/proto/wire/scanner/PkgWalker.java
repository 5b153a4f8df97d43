/*
 * Finds every class under the project package that declares a getDescriptor method returning a
 * protobuf FileDescriptor, and drives code generation from those descriptors. walk() pairs each
 * class with its descriptor and with the kind read from the file option hope.domain.kind. It
 * orders them so enums come first and IDL files last, then runs the style checks unless they are
 * disabled. Finally it processes each file, writes the generated sources and purges proto
 * artifacts unless the project keeps them.
 */
package hope.proto.wire.scanner;

import com.google.protobuf.DescriptorProtos;
import com.google.protobuf.Descriptors;

import hope.common.meta.project.Project;
import hope.proto.domain.ProtoKind;
import hope.proto.wire.Context;
import hope.proto.wire.PurgerTask;
import hope.proto.wire.exceptions.WireException;
import hope.proto.wire.poet.Poet;
import hope.proto.wire.utils.Helper;
import hope.proto.wire.utils.PkgGuardian;
import hope.proto.wire.validation.Violation;
import hope.proto.wire.wire.WireFromProtoFileDescriptor;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.reflections.Reflections;
import org.reflections.scanners.Scanners;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Scan a package with protobuf FileDescriptor
 * and generate java source code according to the
 * protobuf includes enum/error/message/xxx
 */
public class PkgWalker {

    /**
     * Subtracting left from right sorts by descending priority. For example, left ENUM (1000000)
     * against right ENTITY (100) gives a negative result, so ENUM comes first. The values are
     * small enough that the subtraction cannot overflow.
     */
    protected static final Comparator<ProtoClzWrapper> _comparator = (left, right) -> {
        return _priority(right.kind) - _priority(left.kind);

    };

    static final Logger logger = LoggerFactory.getLogger(PkgWalker.class);


    public static ProtoKind pickKind(DescriptorProtos.FileOptions options) {

        // A one-element array is used because the lambda can only capture effectively final
        // locals. getAllFields lists only the options that are set, so a file without the option
        // keeps NA.
        ProtoKind[] kind = {ProtoKind.NA};
        options.getAllFields().forEach((field, value) -> {

            if (field.getFullName().equals("hope.domain.kind")) {
                Descriptors.EnumValueDescriptor ed = (Descriptors.EnumValueDescriptor) value;
                // The enum value's full name is cut after its last dot and matched by name.
                // Enum.valueOf throws IllegalArgumentException when ProtoKind has no constant with
                // that name.
                String en = ed.getFullName().substring(ed.getFullName().lastIndexOf(".") + 1); // get the simple enum's names
                kind[0] = ProtoKind.valueOf(en);
            }

        });

        return kind[0];
    }

    /**
     * Same lookup as above, but reading the options from a loaded file descriptor.
     */
    public static ProtoKind pickKind(final Descriptors.FileDescriptor fileDescriptor) {
        ProtoKind[] kind = {ProtoKind.NA};
        fileDescriptor.getOptions().getAllFields().forEach((field, value) -> {

            if (field.getFullName().equals("hope.domain.kind")) {
                Descriptors.EnumValueDescriptor ed = (Descriptors.EnumValueDescriptor) value;
                String en = ed.getFullName().substring(ed.getFullName().lastIndexOf(".") + 1); // get the simple enum's names
                kind[0] = ProtoKind.valueOf(en);
            }

        });

        return kind[0];
    }

    public static boolean hasStaticMethodReturn_com_google_protobuf_Descriptors_FileDescriptor(final Class clz) {
        try {
            // Logs at warn level, but only when debug logging is enabled.
            if (Helper.isDebugEnable(logger)) {
                logger.warn("SCAN_CLZ {}", clz);
            }
            // getDeclaredMethod sees only methods declared on this class itself, not inherited
            // ones. When no such method exists it throws, and the catch turns that into false.
            Method method = clz.getDeclaredMethod("getDescriptor");
            Class returnType = method.getReturnType();
            return Descriptors.FileDescriptor.class.equals(returnType);
        } catch (NoSuchMethodException e) {
            return false;
        }
    }


    /**
     * Processing priority of a proto kind; higher values are processed first.
     */
    protected static int _priority(ProtoKind protoKind) {
        // Null and any kind not listed map to 0, which places them between ENTITY (100) and NA
        // (-99).
        if (protoKind == null) {
            return 0;
        }
        switch (protoKind) {
            case ENUM:
                return 1000000;
            case ERROR:
                return 10000;
            case BEAN:
                return 10000;
            case VIEW:
                return 1000;
            case ENTITY:
                return 100;
            case IDL:
                return -9999;
            case UNRECOGNIZED:
                return -999;
            case NA:
                return -99;
        }
        return 0;
    }

    private ProtoClzWrapper preProcess(final Class clz) {
        ProtoClzWrapper protoClzWrapper = new ProtoClzWrapper(clz);

        Descriptors.FileDescriptor fileDescriptor = get(clz);
        protoClzWrapper.setFileDescriptor(fileDescriptor);
        protoClzWrapper.setKind(pickKind(fileDescriptor));

        return protoClzWrapper;
    }

    public void walk() {
        Project project = Project.getInstance();

        final Set<Class> classWithFileDescriptor = findPackage(project.getPackageName());

        // Finding no candidate only logs a warning; nothing is generated or purged.
        if (classWithFileDescriptor.isEmpty()) {
            logger.warn("CAN_NOT_FIND_PROTO_CANDIDATES Pkg {},  Project: {}", project.getPackageName(), project.getName());
        } else {

            final List<ProtoClzWrapper> wrapperList = classWithFileDescriptor.stream().map(it -> preProcess(it)).collect(Collectors.toList());
            wrapperList.sort(_comparator);

            // All files are checked and their violations collected before any generation starts. A
            // single failing file therefore stops the run with one exception that lists every
            // violation.
            if (!Context.INSTANCE.isSkipProtoCheck()) {
                List<Violation> violationList = new ArrayList<>();
                wrapperList.forEach(it -> {

                    PkgGuardian.check(it.fileDescriptor, violationList);
                });

                if (!violationList.isEmpty()) {
                    StringBuffer buildPreCheckErrors = new StringBuffer("\n !!! proto style failed!!! \n");
                    for (Violation violation : violationList) {
                        buildPreCheckErrors.append(violation.toString()).append("\n");

                    }

                    throw new WireException(buildPreCheckErrors.toString());
                }

            }

            if (Helper.isDebugEnable(logger)) {
                logger.warn("WE_GOT_PROTO_CANDIDATES {}", wrapperList);
            }


            // Files are processed in the sorted order. Poet writes output once, after every file
            // has been processed, and purging comes after that.
            wrapperList.forEach(it -> new WireFromProtoFileDescriptor(it.fileDescriptor).process());
            Poet.INSTANCE.write();
            if (!project.getWire().isKeepProto()) {
                PurgerTask.doPurge();
            }
        }
    }

    /**
     * Invokes getDescriptor with a null receiver, as for a static method. setAccessible lets
     * non-public methods be called, and any reflective failure becomes a WireException naming the
     * class.
     */
    private Descriptors.FileDescriptor get(final Class clz) {
        try {
            Method method = clz.getDeclaredMethod("getDescriptor");
            method.setAccessible(true);
            return (Descriptors.FileDescriptor) method.invoke(null);
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            throw new WireException("fail handle class " + clz, e);
        }

    }

    protected Set<Class> findPackage(final String packageName) {
        // The accept-all result filter is needed for getSubTypesOf(Object.class) to return classes
        // that extend Object directly, which Reflections drops by default.
        Reflections reflections =
                new Reflections
                        (packageName,
                                Scanners.SubTypes.filterResultsBy(s -> true)
                        );
        Set<Class<?>> classSet = reflections.getSubTypesOf(Object.class);
        return classSet.stream().filter(it -> hasStaticMethodReturn_com_google_protobuf_Descriptors_FileDescriptor(it)).collect(Collectors.toSet());
    }


    /**
     * Pairs a scanned class with its descriptor and kind; the comparator reads kind and walk()
     * reads fileDescriptor.
     */
    public final static class ProtoClzWrapper {

        private final Class clz;

        ProtoKind kind = ProtoKind.NA;

        private Descriptors.FileDescriptor fileDescriptor;

        public ProtoClzWrapper(Class clz) {
            this.clz = clz;
        }


        public ProtoClzWrapper setKind(ProtoKind kind) {
            this.kind = kind;
            return this;
        }

        public ProtoClzWrapper setFileDescriptor(Descriptors.FileDescriptor fd) {
            fileDescriptor = fd;
            return this;
        }

        @Override
        public String toString() {
            // Used in debug logging. It reads the descriptor's package, so the descriptor must be
            // set before this is called.
            final StringBuilder sb = new StringBuilder("Proto {");
            sb.append("clz=").append(clz);
            sb.append(", kind=").append(kind);
            sb.append(", pkg=").append(fileDescriptor.getFile().getPackage());
            sb.append('}');
            return sb.toString();
        }
    }


}
