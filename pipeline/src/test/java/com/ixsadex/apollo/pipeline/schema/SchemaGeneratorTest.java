/*
 * Checks the JSON schemas that SchemaGenerator builds from annotated classes by writing each
 * result to JSON, reading it back as a tree and comparing it with a tree parsed from a
 * single-quoted literal. The nested fixture classes each carry one set of annotations: every
 * supported field type, property groups borrowed from another class, overrides declared on a
 * subclass, defaults given as text, and declarations that must fail. All tests share the schema,
 * tree, names and json helpers, while assertFails calls processObject directly and checks only the
 * type of the exception thrown.
 */
package com.ixsadex.apollo.pipeline.schema;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ixsadex.apollo.common.jackson.ObjectMapperFactory;
import com.ixsadex.apollo.names.FusionResourceType;
import com.ixsadex.apollo.pipeline.schema.Annotations.ArrayProperty;
import com.ixsadex.apollo.pipeline.schema.Annotations.IntegerProperty;
import com.ixsadex.apollo.pipeline.schema.Annotations.MapProperty;
import com.ixsadex.apollo.pipeline.schema.Annotations.NumberProperty;
import com.ixsadex.apollo.pipeline.schema.Annotations.Schema;
import com.ixsadex.apollo.pipeline.schema.Annotations.SchemaProperty;
import com.ixsadex.apollo.pipeline.schema.Annotations.SchemaPropertyGroup;
import com.ixsadex.apollo.pipeline.schema.Annotations.SchemaPropertyGroups;
import com.ixsadex.apollo.pipeline.schema.Annotations.SchemaPropertyOverride;
import com.ixsadex.apollo.pipeline.schema.Annotations.SchemaPropertyOverrides;
import com.ixsadex.apollo.pipeline.schema.Annotations.StringProperty;
import com.ixsadex.apollo.pipeline.schema.Annotations.StringPropertyOverride;
import com.ixsadex.apollo.pipeline.schema.Annotations.StringPropertyOverrides;
import com.ixsadex.apollo.pipeline.schema.Annotations.UseSchemaGrouping;

import java.net.URI;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;
import java.util.regex.PatternSyntaxException;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class SchemaGeneratorTest {
  /**
   * One mapper serializes the generated schemas and also parses the expected literals, so both
   * sides of every comparison pass through the same settings.
   */
  private static final ObjectMapper MAPPER = ObjectMapperFactory.create();

  public enum Mode { FAST, SLOW }

  /**
   * Named by defaultValueSupplier on Everything.flag; the expected schema shows its text "true"
   * becoming the boolean default true rather than a string.
   */
  public static class TrueSupplier implements Supplier<String> {
    public String get() {
      return "true";
    }
  }

  /**
   * Named by allowedValuesSupplier on Everything.name; the expected enum ['abc','xyz'] shows the
   * supplied values following the literal allowedValues.
   */
  public static class NamesSupplier implements Supplier<String[]> {
    public String[] get() {
      return new String[]{"xyz"};
    }
  }

  /**
   * As a field type a plain class becomes an inline object schema; an object default such as
   * {"size":3} ends up as the default of the inner size property, not of the field itself.
   */
  public static class Nested {
    @SchemaProperty(title = "Size")
    public int size;
    @SchemaProperty
    public String label;
  }

  /**
   * Each field covers one type mapping, and the getter shows that an annotated method becomes a
   * property named after it without the get prefix.
   */
  @Schema(title = "Everything", description = "All types", category = "test", categoryPriority = 2)
  public static class Everything {
    @SchemaProperty(title = "Name", required = true)
    @StringProperty(minLength = 1, maxLength = 8, pattern = "[a-z]+", allowedValues = "abc",
        allowedValuesSupplier = NamesSupplier.class, allowedValuesUrl = "/names", reference = FusionResourceType.ROUTE)
    public String name;
    @SchemaProperty(defaultValue = "3")
    @IntegerProperty(minimum = 0, maximum = 9, exclusiveMaximum = true, allowedValues = {1, 2})
    public int count;
    @SchemaProperty(defaultValue = "0.5")
    @NumberProperty(minimum = 0, multipleOf = 0.5)
    public double ratio;
    @SchemaProperty(defaultValueSupplier = TrueSupplier.class)
    public Boolean flag;
    @SchemaProperty(defaultValue = "slow")
    public Mode mode;
    @SchemaProperty
    @ArrayProperty(minItems = 1, maxItems = 3)
    public List<String> tags;
    @SchemaProperty(defaultValue = "[4,5]")
    public Set<Integer> ids;
    @SchemaProperty
    @MapProperty(maxProperties = 2)
    public Map<String, Double> weights;
    @SchemaProperty(defaultValue = "{\"size\":3}")
    public Nested nested;
    @SchemaProperty
    public List<Everything> children;

    @SchemaProperty(title = "Label", hints = "lengthy")
    public URI getLabel() {
      return null;
    }
  }

  @Test
  public void schemaOfEveryType() throws Exception {
    // Read against the fields: allowedValuesUrl turns into the hint enumUrl:/names, ROUTE into
    // reference 'route', enum constants and the default are lower case, List gives uniqueItems
    // false and Set gives true, Map gives additionalProperties, the self-referencing
    // List<Everything> gives items $ref '#', and the URI getter gives format url.
    assertEquals(json("{'type':'object','title':'Everything','description':'All types','category':'test',"
        + "'categoryPriority':2,'required':['name'],'properties':{"
        + "'name':{'type':'string','title':'Name','hints':['enumUrl:/names'],'minLength':1,'maxLength':8,"
        + "  'pattern':'[a-z]+','reference':'route','enum':['abc','xyz']},"
        + "'count':{'type':'integer','default':3,'minimum':0,'maximum':9,'exclusiveMaximum':true,'enum':[1,2]},"
        + "'ratio':{'type':'number','default':0.5,'minimum':0.0,'multipleOf':0.5},"
        + "'flag':{'type':'boolean','default':true},"
        + "'mode':{'type':'string','default':'slow','enum':['fast','slow']},"
        + "'tags':{'type':'array','items':{'type':'string'},'uniqueItems':false,'minItems':1,'maxItems':3},"
        + "'ids':{'type':'array','default':[4,5],'items':{'type':'integer'},'uniqueItems':true},"
        + "'weights':{'type':'object','additionalProperties':{'type':'number'},'maxProperties':2},"
        + "'nested':{'type':'object','properties':{'size':{'type':'integer','title':'Size','default':3},"
        + "  'label':{'type':'string'}}},"
        + "'children':{'type':'array','items':{'$ref':'#'},'uniqueItems':false},"
        + "'label':{'type':'string','title':'Label','hints':['lengthy'],'format':'url'}}}"),
        schema(Everything.class));
  }

  /**
   * Holds only group declarations and is borrowed by GroupedBase; x names no property and c is
   * hidden there, which is what the group pruning is tested against.
   */
  @SchemaPropertyGroups({
      @SchemaPropertyGroup(label = "Base", properties = {"a", "b", "c", "x"}),
      @SchemaPropertyGroup(label = "Other", properties = {"c"})})
  public static class GroupSource {
  }

  @UseSchemaGrouping(GroupSource.class)
  public static class GroupedBase {
    @SchemaProperty(required = true)
    public String a;
    @SchemaProperty
    public String b;
    @SchemaProperty(hints = "hidden")
    public String c;
  }

  /**
   * The subclass's own group Main comes first in the result, ahead of the borrowed Base group.
   */
  @SchemaPropertyGroups(@SchemaPropertyGroup(label = "Main", properties = {"a"}))
  public static class Grouped extends GroupedBase {
    @SchemaProperty(required = true)
    public String d;
  }

  @Test
  public void requiredHiddenAndGroups() throws Exception {
    JsonNode schema = schema(Grouped.class);
    // Base fields come before the subclass field d, and the hidden c is still listed as a
    // property.
    assertEquals("[a, b, c, d]", names(schema).toString());
    assertEquals(json("['a','d']"), schema.get("required"));
    // a is grouped by Main already, c is hidden and x is no property, so Base keeps b and Other is dropped
    assertEquals(json("[{'label':'Main','properties':['a']},{'label':'Base','properties':['b']}]"),
        schema.get("propertyGroups"));
    // The borrowed grouping is also reported by the fully qualified name of its source class.
    assertEquals(json("['" + GroupSource.class.getName() + "']"), schema.get("useSchemaGrouping"));
  }

  public static class Base {
    @SchemaProperty(title = "A", description = "first")
    @StringProperty(maxLength = 5)
    public String a;
    @SchemaProperty(title = "B", required = true)
    public String b;
    public String c;
  }

  /**
   * Overrides on the subclass name base fields by their name; c has no annotation in Base and only
   * becomes a property through its override.
   */
  @SchemaPropertyOverrides(values = {
      @SchemaPropertyOverride(field = "b", description = "bee"),
      @SchemaPropertyOverride(field = "c", title = "C", defaultValue = "cc")})
  @StringPropertyOverrides(values = @StringPropertyOverride(field = "a", maxLength = 9, format = "text"))
  public static class Sub extends Base {
    @SchemaProperty
    public String d;
  }

  @Test
  public void subclassOverridesWinAndComeFirst() throws Exception {
    JsonNode schema = schema(Sub.class);
    // Fields named by SchemaPropertyOverrides come first in their declared order (b, then c), then
    // the base field a, then the subclass's own d.
    assertEquals("[b, c, a, d]", names(schema).toString());
    JsonNode props = schema.get("properties");
    // the override keeps the base title, adds a description and decides required
    assertEquals(json("{'type':'string','title':'B','description':'bee'}"), props.get("b"));
    // b was required in Base, but its override does not require it, and with no required field
    // left the required key is absent altogether rather than an empty list.
    assertEquals(null, schema.get("required"));
    // an unannotated field named by an override becomes a property
    assertEquals(json("{'type':'string','title':'C','default':'cc'}"), props.get("c"));
    // The class schema keeps the base maxLength of 5; the string override only shows when the
    // field is built by createSchemaFromBaseField and processField below.
    assertEquals(json("{'type':'string','title':'A','description':'first','maxLength':5}"), props.get("a"));

    // Built for Sub from Base's field a, the generator applies the override: maxLength 9 replaces
    // 5 and format text is added, while title A and description first stay from Base.
    AccessibleProperty a = SchemaGenerator.createSchemaFromBaseField("a", Sub.class, Base.class);
    assertEquals(json("{'type':'string','title':'A','description':'first','maxLength':9,'format':'text'}"),
        tree(new SchemaGenerator(Sub.class).processField(a)));
  }

  /**
   * Each field gives its default as text, and the expected results show how that text is read for
   * each declared type.
   */
  public static class Defaults {
    @SchemaProperty(defaultValue = "[\"x\",\"y\"]")
    public List<String> json;
    @SchemaProperty(defaultValue = "z")
    public List<String> plain;
    @SchemaProperty(defaultValue = "[1,2]")
    public List<Integer> ints;
    @SchemaProperty
    @ArrayProperty(defaultValue = "[true]")
    public Set<Boolean> fromArrayProperty;
    @SchemaProperty(defaultValue = "not json")
    public Nested badObject;
    @SchemaProperty(defaultValue = "{\"size\":4}")
    public com.google.common.base.Optional<Nested> optionalObject;
  }

  @Test
  public void defaultsParsedPerType() throws Exception {
    JsonNode props = schema(Defaults.class).get("properties");
    // A JSON array literal is parsed as an array.
    assertEquals(json("['x','y']"), props.get("json").get("default"));
    // Text that is not JSON, here z, is wrapped as the single element of a list.
    assertEquals(json("['z']"), props.get("plain").get("default"));
    assertEquals(json("{'type':'array','default':[1,2],'items':{'type':'integer'},'uniqueItems':false}"),
        props.get("ints"));
    // A default can also come from ArrayProperty instead of SchemaProperty.
    assertEquals(json("[true]"), props.get("fromArrayProperty").get("default"));
    // An object default that does not parse is kept as the raw string rather than failing.
    assertEquals("not json", props.get("badObject").get("default").asText());
    // The Guava Optional wrapper is looked through: the field gets Nested's schema, and size 4
    // from the default lands on the inner property.
    assertEquals(4, props.get("optionalObject").get("properties").get("size").get("default").asInt());
  }

  /**
   * Everything accepts the default "slow", so this test expects the constant name FAST to be
   * refused with IllegalArgumentException.
   */
  public static class BadEnumDefault {
    @SchemaProperty(defaultValue = "FAST")
    public Mode mode;
  }

  /**
   * A raw List has no element type, and the test expects a ClassCastException.
   */
  public static class RawList {
    @SchemaProperty
    @SuppressWarnings("rawtypes")
    public List list;
  }

  /**
   * A map keyed by Integer is expected to fail with IllegalStateException, whereas the
   * String-keyed map in Everything passes.
   */
  public static class IntegerKeys {
    @SchemaProperty
    public Map<Integer, String> map;
  }

  /**
   * The pattern is compiled while the schema is built, so the unclosed class "[a-" fails there.
   */
  public static class BadPattern {
    @SchemaProperty
    @StringProperty(pattern = "[a-")
    public String value;
  }

  @Test
  public void invalidDeclarationsFail() {
    assertFails(BadEnumDefault.class, IllegalArgumentException.class);
    assertFails(RawList.class, ClassCastException.class);
    assertFails(IntegerKeys.class, IllegalStateException.class);
    assertFails(BadPattern.class, PatternSyntaxException.class);
  }

  /**
   * fail throws AssertionError, which is not an Exception, so it escapes the catch; a class that
   * wrongly yields a schema therefore fails the test instead of being checked against expected.
   */
  private static void assertFails(Class<?> clazz, Class<? extends Exception> expected) {
    try {
      SchemaGenerator.processObject(clazz);
      fail(clazz.getSimpleName() + " gave a schema");
    } catch (Exception e) {
      assertTrue(clazz.getSimpleName() + ": " + e, expected.isInstance(e));
    }
  }

  private static JsonNode schema(Class<?> clazz) throws Exception {
    return tree(SchemaGenerator.processObject(clazz));
  }

  /** Written and read back, so numbers compare as they are printed. */
  private static JsonNode tree(AnyType<?> schema) throws Exception {
    return MAPPER.readTree(MAPPER.writeValueAsString(schema));
  }

  /**
   * Jackson object nodes keep fields in the order they were read, so this list shows the order in
   * which the generator wrote the properties.
   */
  private static List<String> names(JsonNode schema) {
    List<String> names = new ArrayList<>();
    for (Iterator<String> it = schema.get("properties").fieldNames(); it.hasNext(); ) {
      names.add(it.next());
    }
    return names;
  }

  /**
   * Single quotes are swapped for double quotes throughout, so an expected literal cannot contain
   * an apostrophe inside a value.
   */
  private static JsonNode json(String json) throws Exception {
    return MAPPER.readTree(json.replace('\'', '"'));
  }
}
