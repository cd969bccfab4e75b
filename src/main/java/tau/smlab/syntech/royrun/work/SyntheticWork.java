/*
 * Builds a game model from the given input in the constructor, then on each work() call reads the
 * original spec file, appends NEW_TO_GENERATE randomly built constraints and saves the result
 * under generated_specs. The constraints are either instances of patterns loaded from patternPath
 * or triggers filled in from fixed templates, depending on the action type. Both generators draw
 * non-aux env/sys variables and their value names from the model and tracker fields set in the
 * constructor, and all choices share one Random instance.
 */
package tau.smlab.syntech.royrun.work;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.tuple.Pair;

import tau.smlab.syntech.gameinput.model.GameInput;
import tau.smlab.syntech.gamemodel.GameModel;
import tau.smlab.syntech.jtlv.Env;
import tau.smlab.syntech.jtlv.env.module.ModuleBDDField;
import tau.smlab.syntech.roylowlevel.run.FinalizedRunData;
import tau.smlab.syntech.roylowlevel.run.ModelTracker;
import tau.smlab.syntech.roylowlevel.run.RunConfig;
import tau.smlab.syntech.royrun.createmodel.GameModelGenerator;
import tau.smlab.syntech.royrun.modelstruct.ModelInfo;
import tau.smlab.syntech.royrun.patterns.HandlePatterns;

public class SyntheticWork extends Work {
  /**
   * Number of constraints appended per generated spec; in both generators index 0 becomes a "gar"
   * and every later index an "asm", so with 2 the spec gains one guarantee then one assumption.
   */
  private static final int NEW_TO_GENERATE = 2;
  private FinalizedRunData.ActionType act;
  private String specPath;
  private List<Pair<String, Integer>> patternsInfo;
  private Random random = new Random();
  private String fileName;

  public SyntheticWork(
      FinalizedRunData.ActionType act,
      GameInput gi,
      RunConfig config,
      String patternPath,
      String specPath,
      GameModelGenerator generator,
      String fileName) {

    // patternsInfo is loaded only for SYNTHETIC_PATTERNS and is otherwise left null, so
    // randomlyPickPattern is reachable only on that action.
    if (act == FinalizedRunData.ActionType.SYNTHETIC_PATTERNS) {
        this.patternsInfo = HandlePatterns.getAllPatternsInfo(patternPath);
    }
    // The generated model and its tracker are stored in the inherited fields that the generators
    // read later, so construction must finish before work() runs.
    Pair<GameModel, ModelInfo> out = generator.run(gi, Env.getFactory(), config, true);
    this.model = out.getKey();
    this.tracker = out.getRight();
    this.specPath = specPath;
    this.act = act;
    this.fileName = fileName;
  }

  @Override
  public Pair<String, Map<FinalizedRunData.DataType, String>> work() {
    // The spec file is read fresh on every call; a null newSpec means the tracker had no patterns
    // or triggers, in which case nothing is saved and an empty data map is returned.
    String originalSpec = readFileContent(Paths.get(specPath));
    String newSpec;
    switch (act) {
      case SYNTHETIC_PATTERNS:
        newSpec = generateOneSyntheticPatterns(tracker.tracker, model, originalSpec);
        if (newSpec != null) {
          saveSpec(newSpec, ".", fileName, "PATT");
        }
        break;
      case SYNTHETIC_TRIGGERS:
        newSpec = generateOneSyntheticTriggers(tracker.tracker, model, originalSpec);
        if (newSpec != null) {
          saveSpec(newSpec, ".", fileName, "TRIG");
        }
        break;
      default:
        throw new RuntimeException("Invalid ActionType: " + act);
    }
    if (newSpec == null) {
      return Pair.of("Did not generate", new HashMap<>());
    }

    return Pair.of(
        "Generated 1 synthetic spec with " + NEW_TO_GENERATE + " new patterns", new HashMap<>());
  }

  /**
   * Names the output file uniquely within generated_specs: the first save is PREFIX_orig, later
   * ones PREFIX_0001_orig, PREFIX_0002_orig and so on. For example, with PATT_a.spectra and
   * PATT_0001_a.spectra present, the numbers found are [0, 1], nextNumber is 2 and
   * PATT_0002_a.spectra is written. If only numbered files exist, the unnumbered name is reused
   * first.
   */
  public static void saveSpec(String newSpec, String outFolder, String origFileName, String prefix) {
    try {
      Path generatedDir = Files.createDirectories(Paths.get("generated_specs"));
  
      String firstName = prefix + "_" + origFileName;
      List<Integer> existingNumbers;
      try (Stream<Path> files = Files.list(generatedDir)) {
        existingNumbers = files
            .map(Path::getFileName)
            .map(Path::toString)
            .filter(name -> name.equals(firstName) || name.matches(Pattern.quote(prefix) + "_\\d{4}_" + Pattern.quote(origFileName)))
            .map(name -> name.equals(firstName) ? 0 : Integer.parseInt(name.substring(prefix.length() + 1, prefix.length() + 5)))
            .sorted()
            .collect(Collectors.toList());
      }
  
      int nextNumber = 0;
      if (!existingNumbers.isEmpty()) {
        nextNumber = existingNumbers.get(existingNumbers.size() - 1) + 1;
      }
  
      // The cap keeps numbers within the four digits that %04d writes and the filter regex
      // matches.
      if (nextNumber > 9999) {
        throw new RuntimeException("Exceeded maximum number of generated specs (9999)");
      }
  
      Path specPath = generatedDir.resolve(!existingNumbers.contains(0) ? firstName
          : String.format("%s_%04d_%s", prefix, nextNumber, origFileName));
  
      // Files are never overwritten; a name clash aborts instead.
      if (Files.exists(specPath)) {
        throw new RuntimeException("File already exists: " + specPath);
      }
  
      // getBytes uses the platform default charset.
      Files.write(specPath, newSpec.getBytes());
    } catch (IOException e) {
      throw new RuntimeException("Error saving generated spec", e);
    }
  }
  

  private String generateOneSyntheticPatterns(
      ModelTracker tracker, GameModel model, String specContent) {
    // Returns null when the tracker lists no patterns, which work() reports as "Did not generate".
    if (this.tracker.tracker.patterns.size() == 0) {
      return null;
    }
    StringBuilder newSpec = new StringBuilder(specContent);
    newSpec.append("\n\n// GENERATED SYNTHETIC SPEC\n");

    List<String> specPatterns = List.of("asm", "asm", "gar", "gar");

    for (int i = 0; i < NEW_TO_GENERATE; i++) {
      // Randomly pick a pattern
      Pair<String, Integer> patternInfo = randomlyPickPattern();
      String patternName = patternInfo.getKey();
      int numberOfInputs = patternInfo.getValue();

      // Randomly pick env/sys vars, skipping aux ones.
      List<String> inputsToPattern = new ArrayList<>();
      Set<String> usedVariableNames = new HashSet<>();
      // One argument is drawn per pattern input, and usedVariableNames keeps each variable to a
      // single use inside one constraint; when the env has no fields only sys is requested.
      for (int j = 0; j < numberOfInputs; j++) {
        ModuleBDDField field;
        if (!model.getEnv().getAllFields().isEmpty()) {
          // random env/sys
          field = randomVarPick(tracker, model, random.nextBoolean(), usedVariableNames);
        } else {
          field = randomVarPick(tracker, model, false, usedVariableNames);
        }

        String assignment = randomAssignment(field);
        inputsToPattern.add(assignment);
        usedVariableNames.add(field.getName());
      }

      // Construct final prop.
      String type = (1 <= i) ? "asm " : "gar ";
      String fullConstraint = type + patternName + "(" + String.join(", ", inputsToPattern) + ");";
      newSpec.append("\n").append(fullConstraint);
    }
    newSpec.append("\n// END OF GENERATED SYNTHETIC SPEC\n");
    return newSpec.toString();
  }

  private Pair<String, Integer> randomlyPickPattern() {
    int index = random.nextInt(patternsInfo.size());
    return patternsInfo.get(index);
  }

  /**
   * Tries the requested side first and falls back to the other side; it throws only when neither
   * side has an unused non-aux variable, e.g. a pattern with more inputs than such variables.
   */
  private ModuleBDDField randomVarPick(
      ModelTracker tracker, GameModel model, boolean isEnv, Set<String> excludeVars) {
    // Generates a ModuleBDDField; it must be a variable and not one of those in excludeVars.
    List<ModuleBDDField> availableFields = getAvailableFields(tracker, excludeVars, isEnv);
  
    // If no appropriate fields of this type remain, prefer the other option.
    if (availableFields.isEmpty()) {
      availableFields = getAvailableFields(tracker, excludeVars, !isEnv);
  
      // If still none remain, throw an exception
      if (availableFields.isEmpty()) {
        throw new RuntimeException("No more variables available to pick without reusing in the same constraint:");
      }
    }
    return availableFields.get(random.nextInt(availableFields.size()));
  }
  /**
   * Reads fields from this instance's model, dropping names starting with "$", names already
   * excluded and variables whose tracker domain is marked aux.
   */
  public List<ModuleBDDField> getAvailableFields(ModelTracker tracker, Set<String> excludeVars, boolean isEnv) {
    List<ModuleBDDField> allFields = isEnv ? model.getEnv().getAllFields() : model.getSys().getAllFields();
    return allFields
          .stream()
          .filter(x -> !x.getName().startsWith("$") 
          && !excludeVars.contains(x.getName())
          && !tracker.getDom(x.getName()).isAux)
          .collect(Collectors.toList());
  }

  /**
   * Picks uniformly among the value names Env reports for the variable and renders it as "name =
   * value".
   */
  private String randomAssignment(ModuleBDDField f) {
    List<String> possibleValues = Env.getValueNames(f.getName());
    String randomValue = possibleValues.get(random.nextInt(possibleValues.size()));
    return f.getName() + " = " + randomValue;
  }

  /**
   * Templates use {regexp}, {regexp1}, {regexp2} and {num}; a count written {{{num}}} or
   * {{0,{num}}} becomes a brace-enclosed repetition such as {3} or {0,3} after population.
   */
  private static final String[] IDIOMATIC_TRIGGERS = {
    "trig {regexp} |=> [false];",
    "trig [true]* {regexp} |=> [false];",
    "trig [true]* ({regexp}){{{num}}} |=> [false];",
    "trig ([true]* {regexp}){{{num}}} |=> [false];",
    "trig [true]* |=> [true]* {regexp};",
    "trig [true]* |=> {regexp};",
    "trig [true]{{{num}}} |=> {regexp};",
    "trig [true]* {regexp1} [true]{{{num}}} {regexp2} |=> [false];",
    "trig [true]* {regexp1} |=> [true]* {regexp2};",
    "trig [true]* {regexp1} |=> [true]{{{num}}} {regexp2};",
    "trig [true]* {regexp1} |=> [true]{{0,{num}}} {regexp2};",
    "trig [true]* {regexp1} [true]* {regexp2} |=> [false];",
  };
  
  private String generateOneSyntheticTriggers(ModelTracker tracker, GameModel model, String specContent) {
    if (tracker.triggers.size() == 0) {
      return null;
    }
    StringBuilder newSpec = new StringBuilder(specContent);
    newSpec.append("\n\n// GENERATED SYNTHETIC SPEC WITH TRIGGERS\n");

    for (int i = 0; i < NEW_TO_GENERATE; i++) {
      String triggerTemplate = IDIOMATIC_TRIGGERS[random.nextInt(IDIOMATIC_TRIGGERS.length)];

      // Generate the concrete assertion.
      String prefix = (1 <= i) ? "asm " : "gar ";
      String fullTrigger = populateTriggerTemplate(triggerTemplate, tracker, model, prefix);
      newSpec.append("\n").append(fullTrigger);
    }
    newSpec.append("\n// END OF GENERATED SYNTHETIC SPEC WITH TRIGGERS\n");
    return newSpec.toString();
  }

  private String populateTriggerTemplate(String template, ModelTracker tracker, GameModel model, String prefix) {
    Map<String, String> replacements = new HashMap<>();

    // Identify all the placeholders in the template.
    Matcher matcher = Pattern.compile("\\{(\\w+)\\}").matcher(template);
    while (matcher.find()) {
      String placeholder = matcher.group(1);
      if (!replacements.containsKey(placeholder)) {
        switch (placeholder) {
          case "regexp":
          case "regexp1":
          case "regexp2":
            replacements.put(placeholder, generateRandomRegexp(tracker, model));
            break;
          case "num":
            // Repetition counts range from 1 to 10.
            replacements.put(placeholder, String.valueOf(random.nextInt(10) + 1));
            break;
          case "bool":
            replacements.put(placeholder, random.nextBoolean() ? "true" : "false");
            break;
        }
      }
    } 

    for (Map.Entry<String, String> entry : replacements.entrySet()) {
      String placeholder = entry.getKey();
      String replacement = entry.getValue();
      if (placeholder.equals("num")) {
        // Both brace-wrapped forms are rewritten as whole units, e.g. num 3 turns
        // "[true]{{{num}}}" into "[true]{3}" and "[true]{{0,{num}}}" into "[true]{0,3}"; replacing
        // only "{num}" would leave the outer braces.
        template = template.replaceAll("\\{\\{\\{num\\}\\}\\}", "{" + replacement + "}");
        template = template.replaceAll("\\{\\{0,\\{num\\}\\}\\}", "{0," + replacement + "}");
      } else {
        // Literal replace substitutes every occurrence of the placeholder.
        template = template.replace("{" + placeholder + "}", replacement);
      }
    }

    // The prefix chosen by the caller ("gar " or "asm ") is prepended to the filled template.
    return prefix + template;
  }

  private String generateRandomRegexp(ModelTracker tracker, GameModel model) {
    Set<String> usedVariableNames = new HashSet<>();
    StringBuilder regexp = new StringBuilder();
    // Builds 1 to 3 bracketed assignments joined by random & or |, e.g. "[x = 1]&[y = 0]", with no
    // variable repeated inside one expression.
    int length = random.nextInt(3) + 1; // Random length between 1 and 3
    for (int i = 0; i < length; i++) {
      if (i > 0) {
        regexp.append(random.nextBoolean() ? "&" : "|");
      }
      // The side is picked at random without checking whether env has fields; randomVarPick's
      // fallback to the other side covers an empty side.
      ModuleBDDField field = randomVarPick(tracker, model, random.nextBoolean(), usedVariableNames);
      regexp.append("[").append(randomAssignment(field)).append("]");
      usedVariableNames.add(field.getName());
    }
    return regexp.toString();
  }

  /**
   * Reads the whole file as one UTF-8 string and turns any IOException into a RuntimeException
   * naming the path.
   */
  public static String readFileContent(final Path filePath) {
    try {
      return Files.readString(filePath);
    } catch (final IOException e) {
      throw new RuntimeException("Error reading file: " + filePath, e);
    }
  }
}
