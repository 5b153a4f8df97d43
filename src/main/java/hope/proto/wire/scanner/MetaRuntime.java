/*
 * Process-wide singleton that gathers the dictionaries, errors and authority items found while
 * scanning, plus the name of the authority enum class, so generated code can include them. The add
 * methods return the instance so calls can be chained.
 */
package hope.proto.wire.scanner;

import hope.common.meta.constant.authority.DomainAuthority;
import hope.common.meta.constant.authority.Item;
import hope.common.meta.constant.dictionary.Dictionary;
import hope.common.meta.constant.dictionary.DomainDictionary;
import hope.common.meta.constant.error.DomainError;

/**
 * Collect the dictionary/authority/error code
 * datastructure at runtime
 * and put the code snippet into the generated code
 */
public enum MetaRuntime {


    INSTANCE;

    public final DomainDictionary domainDictionaries = new DomainDictionary();

    public final DomainError domainErrors = new DomainError();

    public final DomainAuthority domainAuthorities = new DomainAuthority(); // authority

    /**
     * Public and mutable, and also settable through setAuthorityEnumClass; it stays null until one
     * of them assigns it.
     */
    public String authorityEnumClass;

    /**
     * Passes the offset straight to the authority collection; how the offset is applied is decided
     * there.
     */
    public void setDomainAuthoritiesCodeOffset(final long codeOffset) {
        this.domainAuthorities.setCodeOffset(codeOffset);
    }

    public MetaRuntime addDictionary(final Dictionary it) {
        domainDictionaries.addDictionary(it);
        return this;
    }

    public MetaRuntime addError(final hope.common.meta.constant.error.Error it) {
        domainErrors.addError(it);
        return this;
    }

    public MetaRuntime addAuthority(final Item it) {
        this.domainAuthorities.addItem(it);
        return this;
    }

    public DomainAuthority getDomainAuthorities() {
        return domainAuthorities;
    }


    public DomainDictionary getDomainDictionaries() {
        return domainDictionaries;
    }

    public DomainError getDomainErrors() {
        return domainErrors;
    }

    public String getAuthorityEnumClass() {
        return authorityEnumClass;
    }

    public MetaRuntime setAuthorityEnumClass(String enumClass) {
        this.authorityEnumClass = enumClass;
        return this;
    }
}
