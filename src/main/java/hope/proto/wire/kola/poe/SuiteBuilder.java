/*
 * Builds one generated test class for a TestSuiteMetadata and registers it with
 * ContractTesterCollector. The class gets ordering annotations, the KolaExtension, the Kola.T
 * interface, raw List fields for requests and responses, and their accessors. A single feature is
 * written straight into the class. With several features, each becomes a @Nested inner class
 * ordered by its position in the list. existNestClass and globalSize keep those inner class names
 * apart within one suite.
 */
package hope.proto.wire.kola.poe;

import com.squareup.javapoet.AnnotationSpec;
import com.squareup.javapoet.ClassName;
import com.squareup.javapoet.FieldSpec;
import com.squareup.javapoet.MethodSpec;
import com.squareup.javapoet.TypeSpec;

import hope.common.meta.project.Project;
import hope.kola.contract.Feature;
import hope.kola.contract.file.TestSuiteMetadata;
import hope.proto.wire.kola.poe.collector.ContractTesterCollector;
import hope.proto.wire.kola.poe.util.Constant;
import hope.proto.wire.kola.poe.util.Helper;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.lang.model.element.Modifier;

import org.apache.commons.lang3.StringUtils;

public class SuiteBuilder implements Constant {
    public final TestSuiteMetadata           featureMetadata;
    public       ClassName                   className;
    public       TypeSpec.Builder            clzBuilder;
    protected    Set<String>                 existNestClass  = new LinkedHashSet<>();
    protected    Set<String>                 existRootMethod = new LinkedHashSet<>();
    /**
     * Counter for unnamed features, starting at 1 so the first becomes Feature_1; it advances only
     * for unnamed ones.
     */
    protected    int                         globalSize      = 1;

    public SuiteBuilder(final TestSuiteMetadata featureMetadata) {
        this.featureMetadata = featureMetadata;
    }

    public void build() {
        var project = Project.getInstance();
        // Package precedence: the guess from the path, then the metadata's possiblePkgName, then
        // the project package plus ".kola" (project "a.b" gives "a.b.kola").
        var pkg = Helper.guessPossibleGroovyPackage(featureMetadata.path());
        if (pkg == null) {
            if (featureMetadata.possiblePkgName() != null) {
                pkg = featureMetadata.possiblePkgName();
            } else {
                pkg = project.getPackageName() + ".kola";
            }
        }
        var clzName = Helper.tryBestGuessClassNameFromFilePath(featureMetadata.path(), "Tester");
        className  = ClassName.get(pkg, clzName);
        clzBuilder = TypeSpec.classBuilder(className);
        initClz();
        var features = featureMetadata.features();
        if (features != null) {
            // An empty list takes the else branch and adds no features; a null list skips both
            // branches. Either way the class is still registered below.
            if (features.size() == 1) {
                onlyOneFeature(features.get(0));
            } else {
                var idx = 0;
                for (var feature : features) {
                    initFeature(feature, idx++);
                }
            }
        }
        // The collector keeps the live builder under className, so a later suite resolving to the
        // same name replaces this entry.
        ContractTesterCollector.INSTANCE.addTest(className, clzBuilder, featureMetadata);
    }

    private void initClz() {
        clzBuilder.addAnnotation(
                AnnotationSpec.builder(Junit5.TestMethodOrder).addMember("value", "$T.$L.class", Junit5.MethodOrderer, "OrderAnnotation").build());
        clzBuilder.addAnnotation(
                AnnotationSpec.builder(Junit5.TestClassOrder).addMember("value", "$T.$L.class", Junit5.ClassOrderer, "OrderAnnotation").build());
        clzBuilder.addSuperinterface(Kola.T);
        clzBuilder.addAnnotation(AnnotationSpec.builder(Junit5.ExtendWith).addMember("value", "$T.class", Kola.KolaExtension).build());
        clzBuilder.addModifiers(Modifier.PUBLIC);
        clzBuilder.addField(
                FieldSpec.builder(ClassName.get(List.class), "_requests").initializer("new $T()", ArrayList.class).addModifiers(Modifier.FINAL, Modifier.PROTECTED).build());
        clzBuilder.addField(FieldSpec.builder(ClassName.get(List.class), "_response").addModifiers(Modifier.FINAL, Modifier.PROTECTED).initializer("new $T()", ArrayList.class).build());
        // Any failure while building the @Generated value is swallowed and the class simply lacks
        // it, for example a path with no file name. Package "a.b" and file "x.feature" give
        // "a/b/x.feature".
        try {
            var pkg  = featureMetadata.possiblePkgName();
            var name = featureMetadata.path().getFileName().toString();
            var bu   = new StringBuilder();
            if (pkg != null) {
                bu.append(pkg.replace('.', '/'));
                bu.append("/");
            }
            bu.append(name);
            clzBuilder.addAnnotation(
                    AnnotationSpec.builder(javax.annotation.processing.Generated.class).addMember("value", "$S", bu.toString()).build());
        } catch (Throwable ignore) {
        }
        // With @Override, the generated class compiles only if Kola.T declares _requests() and
        // _response().
        clzBuilder.addMethod(MethodSpec.methodBuilder("_requests")
                .returns(List.class)
                .addAnnotation(Override.class)
                .addModifiers(Modifier.PUBLIC)
                .addStatement("return _requests")
                .build());
        clzBuilder.addMethod(MethodSpec.methodBuilder("_response")
                .returns(List.class)
                .addAnnotation(Override.class)
                .addModifiers(Modifier.PUBLIC)
                .addStatement("return _response")
                .build());
    }

    protected void onlyOneFeature(final Feature feature) {
        if (feature.getPriority() != null) {
            clzBuilder.addAnnotation(AnnotationSpec.builder(Junit5.Order).addMember("value", "$L", feature.getPriority()).build());
        }
        _addFeature(feature, clzBuilder);
    }

    /**
     * A new FeatureBuilder per feature gives each target class its own method-name set.
     */
    private void _addFeature(final Feature feature, final TypeSpec.Builder clzBuilder) {
        new FeatureBuilder(this).build(feature, clzBuilder);
    }

    protected void initFeature(Feature feature, final int idx) {
        String possibleName;
        if (StringUtils.isNotBlank(feature.getName())) {
            possibleName = Helper.featureClassFromName(feature.getName());
        } else {
            possibleName = "Feature_" + (globalSize++);
        }
        if (!existNestClass.add(possibleName)) {
            possibleName = possibleName + "_" + idx;
        }
        var featureBuilder = TypeSpec.classBuilder(possibleName);
        featureBuilder.addAnnotation(AnnotationSpec.builder(Junit5.TestMethodOrder).addMember("value", "$T.$L.class", Junit5.MethodOrderer, "OrderAnnotation").build());
        featureBuilder.addAnnotation(Junit5.Nested);
        featureBuilder.addAnnotation(AnnotationSpec.builder(Junit5.Order).addMember("value", "$L", idx).build());
        _addFeature(feature, featureBuilder);
        clzBuilder.addType(featureBuilder.build());
    }
}
