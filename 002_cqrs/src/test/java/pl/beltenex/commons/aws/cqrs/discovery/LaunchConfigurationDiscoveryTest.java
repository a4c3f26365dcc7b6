/*
 * Checks that LaunchConfigurationDiscovery turns an Auto Scaling describe-launch-configurations
 * reply into an AwsLaunchConfiguration, or returns null when the reply lists none. Each test stubs
 * the mocked client for a request naming only NAME, so Mockito hands back the canned reply only
 * when the discovery builds an equal request. The test then calls getLaunchConfiguration once and
 * compares the result with an expected value.
 */
package pl.beltenex.commons.aws.cqrs.discovery;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.Mockito.when;

import com.amazonaws.services.autoscaling.AmazonAutoScaling;
import com.amazonaws.services.autoscaling.model.DescribeLaunchConfigurationsRequest;
import com.amazonaws.services.autoscaling.model.DescribeLaunchConfigurationsResult;
import com.amazonaws.services.autoscaling.model.LaunchConfiguration;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.Mock;
import org.mockito.junit.MockitoJUnitRunner;

import pl.beltenex.commons.aws.cqrs.model.ec2.AwsLaunchConfiguration;

@RunWith(MockitoJUnitRunner.class)
public class LaunchConfigurationDiscoveryTest
{
    private static final String NAME = "test-lc";

    private static final String USER_DATA = "some user data";

    private static final String IAM_INSTANCE_PROFILE = "instance profile name";

    private LaunchConfigurationDiscovery discovery;

    @Mock
    private AmazonAutoScaling amazonAutoScaling;

    @Before
    public void setUp()
    {
        // Pins the default zone to UTC, the same offset givenExistingConfiguration uses to build
        // the Date. A conversion back through the default zone then gives the same wall-clock time
        // on any machine.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));

        discovery = new LaunchConfigurationDiscovery(amazonAutoScaling);
    }

    @Test
    public void shouldReturnNullWhenNoMatchingLaunchConfigurationFound()
    {
        givenNoMatchingConfiguration();

        AwsLaunchConfiguration result = discovery.getLaunchConfiguration(NAME);

        // An empty launch configuration list in the reply must map to null rather than to an
        // exception.
        assertThat(result).isNull();
    }

    @Test
    public void shouldReturnConfigurationWhenOneWasFound()
    {
        LocalDateTime creationTime =
                LocalDateTime.of(2019, 4, 24, 0, 0, 0, 0);

        givenExistingConfiguration(creationTime);

        AwsLaunchConfiguration result = discovery.getLaunchConfiguration(NAME);

        // User data is expected as plain text although the stub supplies it encoded. Instance
        // monitoring is expected as false although the stub never sets it. The check relies on
        // AwsLaunchConfiguration equality.
        assertThat(result).isEqualTo(
                AwsLaunchConfiguration.builder()
                        .withName(NAME)
                        .withIamInstanceProfile(IAM_INSTANCE_PROFILE)
                        .withUserData(USER_DATA)
                        .withInstanceMonitoring(false)
                        .withCreationTime(creationTime)
                        .build());
    }

    private void givenNoMatchingConfiguration()
    {
        DescribeLaunchConfigurationsRequest request = new DescribeLaunchConfigurationsRequest()
                .withLaunchConfigurationNames(NAME);

        mockResponse(request, Collections.emptyList());
    }

    private void givenExistingConfiguration(LocalDateTime creationDate)
    {
        Instant instant = creationDate.toInstant(ZoneOffset.UTC);

        DescribeLaunchConfigurationsRequest request = new DescribeLaunchConfigurationsRequest()
                .withLaunchConfigurationNames(NAME);

        mockResponse(request,
                Collections.singletonList(new LaunchConfiguration()
                        .withLaunchConfigurationName(NAME)
                        .withUserData(LaunchConfigurationDiscovery.ENCODER.encodeToString(USER_DATA.getBytes()))
                        .withIamInstanceProfile(IAM_INSTANCE_PROFILE)
                        .withCreatedTime(Date.from(instant))));
    }

    private void mockResponse(DescribeLaunchConfigurationsRequest request, List<LaunchConfiguration> configurations)
    {
        // Stubbing matches on request equality, so a request naming anything else gets Mockito's
        // default null reply instead of this result.
        when(amazonAutoScaling.describeLaunchConfigurations(request))
                .thenReturn(new DescribeLaunchConfigurationsResult()
                        .withLaunchConfigurations(configurations));
    }
}
