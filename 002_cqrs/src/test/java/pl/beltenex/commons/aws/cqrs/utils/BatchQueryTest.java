/*
 * Builds a BatchQuery from mocks and checks that it concatenates the results of successive
 * responses in order, stopping once a response's next token is null.
 */
package pl.beltenex.commons.aws.cqrs.utils;

import static java.util.Arrays.asList;
import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.BDDMockito.given;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.Mock;
import org.mockito.junit.MockitoJUnitRunner;

@RunWith(MockitoJUnitRunner.class)
public class BatchQueryTest {

    @Mock
    private Req req;

    @Mock
    private Res res;

    @Mock
    private Collaborator collaborator;

    private BatchQuery<Req, Res, Integer> batchQuery;

    @Before
    public void setUp() {
        // Each builder step supplies one lambda: how to put a token into the request, how to run
        // it, and where a response keeps its results and next token.
        batchQuery = new BatchQuery.Builder()
                .requesting(req)
                .settingNewToken((token, request) -> request.setNextToken(token))
                .executingRequest(collaborator::accept)
                .havingResultIn(Res::getResults)
                .havingNextTokenIn(Res::getNextToken)
                .build();
    }

    @Test
    public void shouldPerformInSingleBatch() {
        given(collaborator.accept(req)).willReturn(res);
        given(res.getResults()).willReturn(asList(1, 2, 3));
        // A null next token ends the query after the first response.
        given(res.getNextToken()).willReturn(null);

        List<Integer> result = batchQuery.execute();

        assertThat(result).containsExactly(1, 2, 3);
    }

    @Test
    public void shouldPerformInMultipleBatches() {
        // The same response mock answers every call, but its stubbed sequences advance per call.
        // Three executions therefore see three result lists and the tokens first-token,
        // second-token, then null.
        given(collaborator.accept(req)).willReturn(res);
        given(res.getResults())
                .willReturn(asList(1, 2, 3))
                .willReturn(asList(4, 5, 6))
                .willReturn(asList(7, 8, 9));
        given(res.getNextToken())
                .willReturn("first-token")
                .willReturn("second-token")
                .willReturn(null);

        List<Integer> result = batchQuery.execute();

        assertThat(result).containsExactly(1, 2, 3, 4, 5, 6, 7, 8, 9);
    }

    /**
     * These minimal abstract types give the mocks only the methods that the builder's lambdas
     * call.
     */
    private static abstract class Req {

        abstract void setNextToken(String token);
    }

    private static abstract class Res {

        abstract List<Integer> getResults();

        abstract String getNextToken();
    }

    private static abstract class Collaborator {

        abstract Res accept(Req request);
    }
}
