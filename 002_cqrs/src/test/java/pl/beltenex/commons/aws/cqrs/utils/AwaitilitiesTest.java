/*
 * Exercises Awaitilities' polling helpers against a mocked Queue whose stubbed poll() answers
 * script each attempt. awaitForValue is expected to treat null as not ready and retry through
 * exceptions. On timeout it should throw the last exception seen, or a RuntimeException with the
 * given message if none was thrown. awaitForValueOrReturnLastValue should return the first value
 * passing a Hamcrest matcher, or else the last value polled. awaitTillActionSucceed's timeout
 * message is checked against a real ArrayDeque.
 */
package pl.beltenex.commons.aws.cqrs.utils;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatExceptionOfType;
import static org.assertj.core.api.Assertions.catchThrowable;
import static org.hamcrest.Matchers.both;
import static org.hamcrest.Matchers.isEmptyOrNullString;
import static org.hamcrest.core.IsEqual.equalTo;
import static org.hamcrest.core.IsNot.not;
import static org.mockito.Mockito.when;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.NoSuchElementException;
import java.util.Queue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.Mock;
import org.mockito.junit.MockitoJUnitRunner;

@RunWith(MockitoJUnitRunner.class)
public class AwaitilitiesTest {

    /**
     * Mocked so each test can script poll(); once a stubbed sequence runs out, Mockito keeps
     * returning its last stubbed answer.
     */
    @Mock
    private Queue<String> source;

    private Awaitilities awaitilities;

    @Before
    public void setUp() {
        awaitilities = new Awaitilities();
    }

    @Test
    public void shouldThrowGenericRuntimeExceptionWithDefaultMessage() {
        // Only nulls, so no value ever arrives within the 400 ms window and the default message
        // becomes the exception text.
        when(source.poll())
                .thenReturn(null, null, null, null);

        assertThatExceptionOfType(RuntimeException.class)
                .isThrownBy(this::await)
                .withMessage("Default message");
    }

    @Test
    public void shouldRethrowLastUncheckedExceptionThatOccurredWhileRetrying() {
        // The final null means the wait still times out; the expected exception is the later of
        // the two thrown, so the most recent failure wins over the earlier one and over the
        // default message.
        when(source.poll())
                .thenReturn(null)
                .thenThrow(new IllegalStateException("Illegal"))
                .thenThrow(new UnsupportedOperationException("Unsupported"))
                .thenReturn(null);

        assertThatExceptionOfType(UnsupportedOperationException.class)
                .isThrownBy(this::await)
                .withMessage("Unsupported");
    }

    @Test
    public void shouldReturnCorrectValueEvenThoughSomeExceptionOccurred() {
        // The NoSuchElementException on the second poll must be swallowed so the third poll's
        // value can be returned.
        when(source.poll())
                .thenReturn(null)
                .thenThrow(new NoSuchElementException("NoSuchElement"))
                .thenReturn("Finally got it!");

        String s = await();

        assertThat(s).isEqualTo("Finally got it!");
    }

    @Test
    public void shouldReturnLastValueIfConditionHasNotMet() {
        // Every value is PENDING, which fails the matcher, so after the 1000 ms wait the last
        // polled value comes back instead of an exception.
        when(source.poll())
                .thenReturn("PENDING")
                .thenThrow(new RuntimeException("Not Found"))
                .thenReturn("PENDING")
                .thenReturn("PENDING")
                .thenReturn("PENDING")
                .thenReturn("PENDING");

        // The matcher accepts only values that are neither PENDING nor null or empty.
        String value = awaitilities.awaitForValueOrReturnLastValue(
                1000,
                100,
                () -> source.poll(),
                both(not(equalTo("PENDING"))).and(not(isEmptyOrNullString())),
                "Default message"
        );

        assertThat(value).isEqualTo("PENDING");
    }

    @Test
    public void shouldReturnValueIfConditionHasMet() {
        // AVAILABLE on the fourth poll is the first value passing the matcher, and it is what must
        // be returned.
        when(source.poll())
                .thenReturn("PENDING")
                .thenThrow(new RuntimeException("Not Found"))
                .thenReturn("PENDING")
                .thenReturn("AVAILABLE")
                .thenReturn("PENDING")
                .thenReturn("PENDING");

        String value = awaitilities.awaitForValueOrReturnLastValue(
                1000,
                100,
                () -> source.poll(),
                both(not(equalTo("PENDING"))).and(not(isEmptyOrNullString())),
                "Default message"
        );


        assertThat(value).isEqualTo("AVAILABLE");
    }

    @Test
    public void shouldUseProvidedMessageWhenTimedOut() {
        // A real deque yields five falses and then null once empty, so the action never yields
        // true.
        Queue<Boolean> source = new ArrayDeque<>(Arrays.asList(false, false, false, false, false));

        Throwable t = catchThrowable(() -> awaitilities.awaitTillActionSucceed(400, 100, 0, "XYZ", source::poll));

        // The message combines the given description and the first timing argument: XYZ and 400
        // give this exact text.
        assertThat(t).hasMessage("Wait for XYZ timed out after 400ms");
    }

    /**
     * Shared call for the awaitForValue tests: 400 ms timeout, 100 as the second timing argument,
     * and the message used when nothing arrives.
     */
    private String await() {
        return awaitilities.awaitForValue(400, 100, () -> source.poll(), "Default message");
    }
}
