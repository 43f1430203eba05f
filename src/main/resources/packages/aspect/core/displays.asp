1,,,,0,; Displays: none in the core package; a table window shows the fields of its structure
