// Stand-in for the MapLibre Android SDK class org.maplibre.android.style.expressions.Expression (style-spec expression tree).
package org.maplibre.android.style.expressions;

import android.graphics.Color;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * An expression of the MapLibre style specification: an operator and its arguments. toArray() gives the
 * JSON-array form (["==", ["get", "k"], 2]); toString() prints it. ExpressionEvaluator computes it.
 */
public class Expression {
  @Nullable private final String operator;
  @Nullable private final Expression[] arguments;

  /** Only for literals, which have no operator. */
  Expression() {
    operator = null;
    arguments = null;
  }

  public Expression(@NonNull String operator, @Nullable Expression... arguments) {
    this.operator = operator;
    this.arguments = arguments;
  }

  // ---- literals and values ----

  @NonNull
  public static Expression literal(@NonNull Number number) {
    return new ExpressionLiteral(number);
  }

  @NonNull
  public static Expression literal(@NonNull String string) {
    return new ExpressionLiteral(string);
  }

  @NonNull
  public static Expression literal(boolean bool) {
    return new ExpressionLiteral(bool);
  }

  /** A literal of any value; arrays (Object[], Float[] ...) become ["literal", [...]]. */
  @NonNull
  public static Expression literal(@NonNull Object object) {
    return new ExpressionLiteral(object);
  }

  /** A colour as ["rgba", r, g, b, a] with a in 0..1. */
  @NonNull
  public static Expression color(int color) {
    return new Expression("rgba", literal(Color.red(color)), literal(Color.green(color)),
        literal(Color.blue(color)), literal(Color.alpha(color) / 255f));
  }

  @NonNull
  public static Expression get(@NonNull String key) {
    return new Expression("get", literal(key));
  }

  @NonNull
  public static Expression has(@NonNull String key) {
    return new Expression("has", literal(key));
  }

  @NonNull
  public static Expression zoom() {
    return new Expression("zoom");
  }

  // ---- decisions ----

  @NonNull
  public static Expression eq(@NonNull Expression compareOne, @NonNull Expression compareTwo) {
    return new Expression("==", compareOne, compareTwo);
  }

  @NonNull
  public static Expression neq(@NonNull Expression compareOne, @NonNull Expression compareTwo) {
    return new Expression("!=", compareOne, compareTwo);
  }

  @NonNull
  public static Expression all(@NonNull Expression... input) {
    return new Expression("all", input);
  }

  @NonNull
  public static Expression any(@NonNull Expression... input) {
    return new Expression("any", input);
  }

  /** ["case", condition, output, ..., fallback]. */
  @NonNull
  public static Expression switchCase(@NonNull Expression... input) {
    return new Expression("case", input);
  }

  /** ["match", input, label, output, ..., default]. */
  @NonNull
  public static Expression match(@NonNull Expression input, @NonNull Expression defaultOutput, @NonNull Stop... stops) {
    List<Expression> args = new ArrayList<>();
    args.add(input);
    for (Stop stop : stops) {
      stop.addTo(args);
    }
    args.add(defaultOutput);
    return new Expression("match", args.toArray(new Expression[0]));
  }

  // ---- ramps ----

  /** ["step", input, default, stop, output, ...]. */
  @NonNull
  public static Expression step(@NonNull Expression input, @NonNull Expression defaultOutput, @NonNull Stop... stops) {
    List<Expression> args = new ArrayList<>();
    args.add(input);
    args.add(defaultOutput);
    for (Stop stop : stops) {
      stop.addTo(args);
    }
    return new Expression("step", args.toArray(new Expression[0]));
  }

  /** ["interpolate", interpolation, input, stop, output, ...]. */
  @NonNull
  public static Expression interpolate(@NonNull Interpolator interpolation, @NonNull Expression number,
                                       @NonNull Stop... stops) {
    List<Expression> args = new ArrayList<>();
    args.add(interpolation);
    args.add(number);
    for (Stop stop : stops) {
      stop.addTo(args);
    }
    return new Expression("interpolate", args.toArray(new Expression[0]));
  }

  @NonNull
  public static Interpolator linear() {
    return new Interpolator("linear");
  }

  @NonNull
  public static Interpolator exponential(@NonNull Number base) {
    return new Interpolator("exponential", literal(base));
  }

  @NonNull
  public static Stop stop(@NonNull Object stop, @NonNull Object value) {
    return new Stop(stop, value);
  }

  // ---- maths and types ----

  @NonNull
  public static Expression product(@NonNull Expression... numbers) {
    return new Expression("*", numbers);
  }

  @NonNull
  public static Expression toColor(@NonNull Expression input) {
    return new Expression("to-color", input);
  }

  // ---- forms ----

  /** The JSON-array form: the operator, then each argument (a literal's value, or a nested array). */
  @NonNull
  public Object[] toArray() {
    List<Object> array = new ArrayList<>();
    array.add(operator);
    if (arguments != null) {
      for (Expression argument : arguments) {
        array.add(argument instanceof ExpressionLiteral ? ((ExpressionLiteral) argument).toValue() : argument.toArray());
      }
    }
    return array.toArray();
  }

  @NonNull
  @Override
  public String toString() {
    return print(toArray());
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof Expression && Arrays.deepEquals(toArray(), ((Expression) o).toArray());
  }

  @Override
  public int hashCode() {
    return Arrays.deepHashCode(toArray());
  }

  private static String print(Object value) {
    if (value instanceof Object[]) {
      StringBuilder builder = new StringBuilder("[");
      Object[] items = (Object[]) value;
      for (int i = 0; i < items.length; i++) {
        if (i > 0) builder.append(", ");
        builder.append(print(items[i]));
      }
      return builder.append("]").toString();
    }
    if (value instanceof String) {
      return "\"" + ((String) value).replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
    return String.valueOf(value);
  }

  /** A constant; an array constant is written ["literal", [...]] so it is not read as an expression. */
  static class ExpressionLiteral extends Expression {
    @Nullable private final Object literal;

    ExpressionLiteral(@Nullable Object literal) {
      this.literal = literal;
    }

    Object toValue() {
      if (literal != null && literal.getClass().isArray()) {
        int length = java.lang.reflect.Array.getLength(literal);
        Object[] items = new Object[length];
        for (int i = 0; i < length; i++) {
          items[i] = java.lang.reflect.Array.get(literal, i);
        }
        return new Object[] {"literal", items};
      }
      return literal;
    }

    @NonNull
    @Override
    public Object[] toArray() {
      Object value = toValue();
      return value instanceof Object[] ? (Object[]) value : new Object[] {"literal", value};
    }
  }

  /** The interpolation kind of an interpolate expression: ["linear"] or ["exponential", base]. */
  public static class Interpolator extends Expression {
    Interpolator(@NonNull String operator, @Nullable Expression... arguments) {
      super(operator, arguments);
    }
  }

  /** An input/output pair of step, interpolate or match; plain values become literals. */
  public static class Stop {
    private final Object value;
    private final Object output;

    Stop(@NonNull Object value, @NonNull Object output) {
      this.value = value;
      this.output = output;
    }

    void addTo(List<Expression> args) {
      args.add(value instanceof Expression ? (Expression) value : literal(value));
      args.add(output instanceof Expression ? (Expression) output : literal(output));
    }
  }
}
