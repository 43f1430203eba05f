1,,,,0,; Filters: none in the core package
