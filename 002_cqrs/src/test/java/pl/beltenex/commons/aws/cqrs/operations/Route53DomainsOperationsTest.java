/*
 * Unit tests that check how Route53DomainsOperations turns the module's own domain-registration
 * model into AWS SDK Route 53 Domains requests, and how it maps results back. A fresh Mockito mock
 * of the SDK client is injected before every test, so each test sees only its own stubs and
 * recorded calls. The registration test builds a full request with three distinct contacts and
 * stubs the client to return an operation id. It then verifies the exact SDK request by equality
 * and checks the id on the returned result. The auto-renew test checks only the outgoing request.
 */
package pl.beltenex.commons.aws.cqrs.operations;

import com.amazonaws.services.route53domains.AmazonRoute53Domains;
import com.amazonaws.services.route53domains.model.ContactDetail;
import com.amazonaws.services.route53domains.model.ContactType;
import com.amazonaws.services.route53domains.model.DisableDomainAutoRenewRequest;
import com.amazonaws.services.route53domains.model.RegisterDomainRequest;
import com.amazonaws.services.route53domains.model.RegisterDomainResult;

import org.junit.Before;
import org.junit.Test;

import pl.beltenex.commons.aws.cqrs.model.route53.AwsContactDetails;
import pl.beltenex.commons.aws.cqrs.model.route53.AwsContactType;
import pl.beltenex.commons.aws.cqrs.model.route53.AwsRegisterDomainRequest;
import pl.beltenex.commons.aws.cqrs.model.route53.AwsRegisterDomainResult;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

public class Route53DomainsOperationsTest {

    /**
     * Mocked SDK client; its recorded calls are what the tests assert on.
     */
    private AmazonRoute53Domains amazonRoute53Domains;
    /**
     * Class under test, wired to the mock so no real service calls happen.
     */
    private Route53DomainsOperations route53DomainsOperations;

    /**
     * Runs before each test and replaces both fields, so stubs and recorded calls never leak
     * between tests.
     */
    @Before
    public void setUp() {
        amazonRoute53Domains = mock(AmazonRoute53Domains.class);
        route53DomainsOperations = new Route53DomainsOperations(amazonRoute53Domains);
    }

    /**
     * Each contact uses different values and a different contact type, so a mapping that swapped
     * the tech, registrant and admin contacts, or any of their fields, would make the equality
     * check fail.
     */
    @Test
    public void shouldRegisterDomain() {
        //given
        AwsRegisterDomainRequest request = new AwsRegisterDomainRequest.Builder()
                .withDomainName("domain.name")
                .withAutoRenew(true)
                .withDurationYears(15)
                .withProtectAdminContact(true)
                .withProtectRegistrantContact(true)
                .withProtectTechContact(true)
                .withTechContact(new AwsContactDetails.Builder()
                        .withFirstName("tech first")
                        .withLastName("tech last")
                        .withOrganizationName("tech org")
                        .withPhoneNumber("tech phone")
                        .withContactType(AwsContactType.ASSOCIATION)
                        .withCountryCode("PL")
                        .withCity("Krakow")
                        .withAddressLine1("tech line 1")
                        .withAddressLine2("tech line 2")
                        .withZipCode("tech zip")
                        .build())
                .withRegistrantContact(new AwsContactDetails.Builder()
                        .withFirstName("registrant first")
                        .withLastName("registrant last")
                        .withOrganizationName("registrant org")
                        .withPhoneNumber("registrant phone")
                        .withContactType(AwsContactType.PERSON)
                        .withCountryCode("FR")
                        .withCity("Paris")
                        .withAddressLine1("registrant line 1")
                        .withAddressLine2("registrant line 2")
                        .withZipCode("registrant zip")
                        .build())
                .withAdminContact(new AwsContactDetails.Builder()
                        .withFirstName("admin first")
                        .withLastName("admin last")
                        .withOrganizationName("admin org")
                        .withPhoneNumber("admin phone")
                        .withContactType(AwsContactType.COMPANY)
                        .withCountryCode("DE")
                        .withCity("Berlin")
                        .withAddressLine1("admin line 1")
                        .withAddressLine2("admin line 2")
                        .withZipCode("admin zip")
                        .build())
                .build();

        // Stubbed with any() so the result comes back whatever request is built; whether the
        // request is right is checked afterwards with verify.
        when(amazonRoute53Domains.registerDomain(any())).thenReturn(
                new RegisterDomainResult()
                        .withOperationId("operation id"));

        //when
        AwsRegisterDomainResult result = route53DomainsOperations.registerDomain(request);

        //then
        RegisterDomainRequest expectedAmazonRequest = new RegisterDomainRequest()
                .withDomainName("domain.name")
                .withAutoRenew(true)
                .withDurationInYears(15)
                .withPrivacyProtectAdminContact(true)
                .withPrivacyProtectRegistrantContact(true)
                .withPrivacyProtectTechContact(true)
                .withTechContact(new ContactDetail()
                        .withFirstName("tech first")
                        .withLastName("tech last")
                        .withOrganizationName("tech org")
                        .withPhoneNumber("tech phone")
                        .withContactType(ContactType.ASSOCIATION)
                        .withCountryCode("PL")
                        .withCity("Krakow")
                        .withAddressLine1("tech line 1")
                        .withAddressLine2("tech line 2")
                        .withZipCode("tech zip"))
                .withRegistrantContact(new ContactDetail()
                        .withFirstName("registrant first")
                        .withLastName("registrant last")
                        .withOrganizationName("registrant org")
                        .withPhoneNumber("registrant phone")
                        .withContactType(ContactType.PERSON)
                        .withCountryCode("FR")
                        .withCity("Paris")
                        .withAddressLine1("registrant line 1")
                        .withAddressLine2("registrant line 2")
                        .withZipCode("registrant zip"))
                .withAdminContact(new ContactDetail()
                        .withFirstName("admin first")
                        .withLastName("admin last")
                        .withOrganizationName("admin org")
                        .withPhoneNumber("admin phone")
                        .withContactType(ContactType.COMPANY)
                        .withCountryCode("DE")
                        .withCity("Berlin")
                        .withAddressLine1("admin line 1")
                        .withAddressLine2("admin line 2")
                        .withZipCode("admin zip"));
        // Relies on the SDK request's field-by-field equals. The builder's withDurationYears(15)
        // must arrive as withDurationInYears(15), each withProtect flag as the matching
        // privacy-protect flag, and each AwsContactType as the ContactType of the same name; any
        // field left unset or set in addition breaks the match.
        verify(amazonRoute53Domains).registerDomain(eq(expectedAmazonRequest));
        // Shows that the operation id is read from the stubbed SDK result.
        assertThat(result.getOperationId()).isEqualTo("operation id");

    }

    /**
     * The disable call is not stubbed, so the mock returns Mockito's default null; the test checks
     * only that one request naming the domain was sent.
     */
    @Test
    public void shouldDisableDomainAutoRenewal() {
        String domainName = "domain.com";

        route53DomainsOperations.disableDomainAutoRenewal(domainName);

        // A plain argument in verify is matched with equals, the same as wrapping it in eq().
        verify(amazonRoute53Domains).disableDomainAutoRenew(new DisableDomainAutoRenewRequest().withDomainName(domainName));
    }
}
