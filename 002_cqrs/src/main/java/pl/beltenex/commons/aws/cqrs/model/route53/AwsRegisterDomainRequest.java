/*
 * Holds the inputs for registering a domain with Route 53 Domains: the name, renewal and duration
 * settings, a privacy flag for each contact, and three contact records. The nested Builder writes
 * into one private instance. Route53DomainsOperations.registerDomain then copies each getter onto
 * the SDK request.
 */
package pl.beltenex.commons.aws.cqrs.model.route53;

public class AwsRegisterDomainRequest {

    private String domainName;
    private Boolean autoRenew;
    /**
     * The wrapper types let each value stay null until the builder sets it, and registerDomain
     * passes the null on as it is.
     */
    private Integer durationYears;
    private Boolean protectAdminContact;
    private Boolean protectRegistrantContact;
    private Boolean protectTechContact;
    /**
     * registerDomain reads the fields and contact type of all three contacts, so all three must be
     * set before that call or it throws NullPointerException.
     */
    private AwsContactDetails adminContact;
    private AwsContactDetails registrantContact;
    private AwsContactDetails techContact;

    public String getDomainName() {
        return domainName;
    }

    public Boolean getAutoRenew() {
        return autoRenew;
    }

    public Integer getDurationYears() {
        return durationYears;
    }

    public Boolean getProtectAdminContact() {
        return protectAdminContact;
    }

    public Boolean getProtectRegistrantContact() {
        return protectRegistrantContact;
    }

    public Boolean getProtectTechContact() {
        return protectTechContact;
    }

    public AwsContactDetails getAdminContact() {
        return adminContact;
    }

    public AwsContactDetails getRegistrantContact() {
        return registrantContact;
    }

    public AwsContactDetails getTechContact() {
        return techContact;
    }

    public static class Builder {

        /**
         * build hands back this same instance, so reusing the builder after build would also
         * change the request already returned.
         */
        private final AwsRegisterDomainRequest request = new AwsRegisterDomainRequest();

        public Builder withDomainName(String domainName) {
            request.domainName = domainName;
            return this;
        }

        public Builder withAutoRenew(Boolean autoRenew) {
            request.autoRenew = autoRenew;
            return this;
        }

        public Builder withDurationYears(Integer durationYears) {
            request.durationYears = durationYears;
            return this;
        }

        public Builder withProtectAdminContact(Boolean protectAdminContact) {
            request.protectAdminContact = protectAdminContact;
            return this;
        }

        public Builder withProtectRegistrantContact(Boolean protectRegistrantContact) {
            request.protectRegistrantContact = protectRegistrantContact;
            return this;
        }

        public Builder withProtectTechContact(Boolean protectTechContact) {
            request.protectTechContact = protectTechContact;
            return this;
        }

        public Builder withAdminContact(AwsContactDetails adminContact) {
            request.adminContact = adminContact;
            return this;
        }

        public Builder withRegistrantContact(AwsContactDetails registrantContact) {
            request.registrantContact = registrantContact;
            return this;
        }

        public Builder withTechContact(AwsContactDetails techContact) {
            request.techContact = techContact;
            return this;
        }

        public AwsRegisterDomainRequest build() {
            return request;
        }
    }
}
