// Stand-in for brigadier (not served by any registry here): the completions offered for the last word.
package com.mojang.brigadier.suggestion;

import java.util.List;

public record Suggestions(List<String> list) {
}
