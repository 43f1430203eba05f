1,,,,0,; Driver commands: none in the core package
