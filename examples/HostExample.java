/*
 * Registers a host module named greeter, whose greet function is written in Java, and compiles it
 * with two script modules rooted at main. It then runs the chunk once with a context that carries
 * a Greeting capability. When compilation succeeds it prints the returned values and the run
 * metrics. When it fails it prints the diagnostics and exits with status 1.
 */
import io.github.dranovio.luau.v1.api.LuauRuntime;
import io.github.dranovio.luau.v1.api.host.HostCallContext;
import io.github.dranovio.luau.v1.api.host.HostModule;
import io.github.dranovio.luau.v1.api.runtime.ExecutionResult;
import io.github.dranovio.luau.v1.api.value.LuauString;

import java.util.List;
import java.util.Map;

/** Compiles a root module that requires a second module and a host module, and runs it once. */
public class HostExample {
    /** A capability that the host function reads from its HostCallContext. */
    record Greeting(String text) {
    }

    public static void main(String[] args) {
        // The third argument is the Luau type declaration that require("greeter") is checked
        // against, and the supplier maps each exported function name to its Java implementation.
        var greeter = new HostModule("greeter", "1.0", "export type Greeter = { greet: (string) -> string }\n",
                () -> Map.of("greet", (context, arguments) -> {
                    // With Greeting("Hello") and the argument "Luau" this builds "Hello, Luau"; a
                    // context without a Greeting makes the call fail.
                    var text = context.require(Greeting.class).text() + ", "
                            + ((LuauString) arguments.get(0)).value();
                    // Reports 11 for that text, which counts toward the run's host output metric
                    // and its budget.
                    context.recordOutputBytes(text.length());
                    return List.of(new LuauString(text));
                }));
        var sources = Map.of(
                "main", """
                        local shapes = require("shapes")
                        local greeter = require("greeter")
                        return greeter.greet("Luau"), shapes.area(3, 4)
                        """,
                "shapes", """
                        local function area(width: number, height: number): number
                            return width * height
                        end
                        return { area = area }
                        """);
        var compiled = LuauRuntime.getInstance().compile("main", sources, List.of(greeter));
        if (!compiled.successful()) {
            System.err.println(compiled.diagnostics());
            System.exit(1);
        }
        try (var chunk = compiled.chunk().orElseThrow()) {
            var context = HostCallContext.builder().put(Greeting.class, new Greeting("Hello")).build();
            var result = chunk.execute(context);
            // Only a Completed result carries values, so any other result is printed whole.
            System.out.println(result instanceof ExecutionResult.Completed completed
                    ? "values: " + completed.values() : "result: " + result);
            System.out.println("metrics: " + result.metrics());
        }
    }
}
