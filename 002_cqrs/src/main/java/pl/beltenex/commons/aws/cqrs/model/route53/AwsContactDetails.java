/*
 * Holds one contact record in the Route 53 model: name, organization, phone, contact type and
 * postal address, filled through a nested Builder. Every field is optional and unchecked, and the
 * class defines no equals, so two records with the same data compare unequal.
 */
package pl.beltenex.commons.aws.cqrs.model.route53;

public class AwsContactDetails {

    private String firstName;
    private String lastName;
    private String organizationName;
    /**
     * Stored as given, with no format check.
     */
    private String phoneNumber;
    /**
     * Typed as AwsContactType, so only that type's values or null fit here.
     */
    private AwsContactType contactType;
    /**
     * Free text; nothing checks its format.
     */
    private String countryCode;
    private String city;
    private String addressLine1;
    /**
     * Stored like the rest and may stay null.
     */
    private String addressLine2;
    /**
     * Kept as text, so leading zeros survive.
     */
    private String zipCode;

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getOrganizationName() {
        return organizationName;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public AwsContactType getContactType() {
        return contactType;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public String getCity() {
        return city;
    }

    public String getAddressLine1() {
        return addressLine1;
    }

    public String getAddressLine2() {
        return addressLine2;
    }

    public String getZipCode() {
        return zipCode;
    }

    public static class Builder {

        /**
         * Every with-call writes into this one object, and build returns it as is; reusing the
         * builder after build changes the record already returned.
         */
        private final AwsContactDetails details = new AwsContactDetails();

        public Builder withFirstName(String firstName) {
            details.firstName = firstName;
            return this;
        }

        public Builder withLastName(String lastName) {
            details.lastName = lastName;
            return this;
        }

        public Builder withOrganizationName(String organizationName) {
            details.organizationName = organizationName;
            return this;
        }

        public Builder withPhoneNumber(String phoneNumber) {
            details.phoneNumber = phoneNumber;
            return this;
        }

        public Builder withContactType(AwsContactType contactType) {
            details.contactType = contactType;
            return this;
        }

        public Builder withCountryCode(String countryCode) {
            details.countryCode = countryCode;
            return this;
        }

        public Builder withCity(String city) {
            details.city = city;
            return this;
        }

        public Builder withAddressLine1(String addressLine1) {
            details.addressLine1 = addressLine1;
            return this;
        }

        public Builder withAddressLine2(String addressLine2) {
            details.addressLine2 = addressLine2;
            return this;
        }

        public Builder withZipCode(String zipCode) {
            details.zipCode = zipCode;
            return this;
        }

        public AwsContactDetails build() {
            return details;
        }
    }
}
