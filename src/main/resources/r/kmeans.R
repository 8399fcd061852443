# k-means over a headerless numeric CSV; each row's cluster number is written to the output CSV.
set.seed(1)
data <- read.csv('@{input_file}', header = FALSE)
fit <- kmeans(data, centers = @{centers})
write.csv(data.frame(cluster = fit$cluster), '@{output_file}', row.names = FALSE)
